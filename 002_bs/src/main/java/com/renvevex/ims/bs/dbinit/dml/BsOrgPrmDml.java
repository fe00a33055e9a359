/*
 * Builds the full catalogue of organisation-level parameters in one constructor. Each block makes
 * a new BsOrgPrmDto from a code and a display name, then sets its product class, parameter class
 * and control type. It then adds a rule, keyed options, a default and a description as needed, and
 * passes the object to the inherited add method. Selector entries carry a PrmRuleDto with a lookup
 * model, a filter and a check model. Numeric entries carry bounds. Some list entries name a
 * partner entry as mutually exclusive, and every such pair names each other.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.bs.util.BaseBsOrgPrmDml;
import com.renvevex.ims.bs.util.BsOrgPrmDto;
import com.renvevex.ims.bs.util.PrmRuleDto;
import com.renvevex.ims.fa.core.dao.query.ColumnCondition;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreUtils;

/**
 * The class declares no fields or methods of its own, only the constructor below. Storing the
 * collected entries and anything done with them afterwards come from BaseBsOrgPrmDml. Blocks are
 * added in the order they are written, not sorted by code. So bsp100 and bsp101 come before
 * bsp001, and bsp169 sits between bsp044 and bsp045.
 */
@DbMetaData
public class BsOrgPrmDml extends BaseBsOrgPrmDml {

    /** 构造方法。 */
    public BsOrgPrmDml() {
        // The single local is rebound to a fresh BsOrgPrmDto at the top of every block, before any
        // setter runs. A block's setters therefore only ever touch the object that block created.
        // When adding an entry, keep the `new` as the first statement, or the setters would act on
        // the previous entry's object.
        BsOrgPrmDto prmDto = null;

        // The first constructor argument is the parameter code and the second is its display name.
        // Each code appears once in this constructor. The mutex links further down refer to other
        // entries by this exact string, so renaming a code means updating every setMutexPrmCode
        // that names it.
        prmDto = new BsOrgPrmDto("bsp100", "班次编码");
        // The two class numbers group the entry. bsp100, bsp101 and bsp001 all use product class 3
        // with parameter class 21. The many label and template selectors use product class 1 with
        // parameter class 22.
        prmDto.setOrgProductClass(3);
        prmDto.setPrmClass(21);
        // A selectorBox entry gets its lookup setup from a PrmRuleDto. The new rule object is
        // attached here, before the getRuleDto() calls that follow, so all of those setters act on
        // this entry's own rule.
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        // The size comes from ColumnDescDef.CODE.getSize() rather than a literal. The allowed
        // length of a chosen code therefore changes along with that column definition. Most
        // code-valued selectors below use the same call.
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        // The selector reads from model bs_shift and returns its shift_code column as the value
        // that gets stored.
        prmDto.getRuleDto().setSelectorCode("bs_shift");
        prmDto.getRuleDto().setSelectorResultColumn("shift_code");
        // The condition group starts empty and receives one ColumnCondition, joining with "and" a
        // test that is_valid eq "y". Later selectors add more conditions to the same group, and
        // each is joined with "and".
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        // The check type is the long 9 passed through CoreUtils.checkTypeToStr. The check model
        // and column repeat the selector's model and result column, so a typed-in value is checked
        // against the same source it would be picked from. bsp021 passes 9 as well.
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(9L));
        prmDto.getRuleDto().setCheckModelCode("bs_shift");
        prmDto.getRuleDto().setCheckColumn("shift_code");
        // checkOrg is "y" here, as for the bs_store selectors (bsp102, bsp126, bsp127) and the
        // wms_ro_type selector (bsp162). The label rule, label template and qrcode selectors all
        // pass "n".
        prmDto.getRuleDto().setCheckOrg("y");
        // No preset value: this parameter starts with no shift chosen.
        prmDto.setDefaultValue(null);
        // bsp101 uses the same description text word for word.
        prmDto.setPrmDesc("用于初始化工厂/车间日历的上下班时间。");
        this.add(prmDto);

        // bsp101 is a combox with three options. The default 1 is one of the keys added below, so
        // the entry starts on the first option.
        prmDto = new BsOrgPrmDto("bsp101", "周末休息日");
        prmDto.setOrgProductClass(3);
        prmDto.setPrmClass(21);
        prmDto.setControlType("combox");
        // bsp101 and bsp001 are the only combox entries that also carry a PrmRuleDto. It holds
        // nullable "y" and the REMARK column size. Every other combox entry sets no rule at all.
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setNullable("y");
        // The size is taken from ColumnDescDef.REMARK, not CODE, unlike the selector entries.
        prmDto.getRuleDto().setSize(ColumnDescDef.REMARK.getSize());
        prmDto.addMapValue(1, "双休");
        prmDto.addMapValue(2, "周日休");
        prmDto.addMapValue(3, "不休");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("用于初始化工厂/车间日历的上下班时间。");
        this.add(prmDto);

        // bsp001 has two options, 1 and 2, and defaults to 1. It carries the same nullable rule as
        // bsp101.
        prmDto = new BsOrgPrmDto("bsp001", "下达生产计划时产品工艺段管控模式");
        prmDto.setOrgProductClass(3);
        prmDto.setPrmClass(21);
        prmDto.setControlType("combox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setNullable("y");
        prmDto.getRuleDto().setSize(ColumnDescDef.REMARK.getSize());
        prmDto.addMapValue(1, "严格管控与工单工艺段相同");
        prmDto.addMapValue(2, "不管控");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp002, bsp004 and bsp084 are the only entries that call setValid(false). Every other
        // entry leaves the valid flag as the BsOrgPrmDto constructor set it.
        prmDto = new BsOrgPrmDto("bsp002", "标签打印方式");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("combox");
        // Option keys are passed explicitly, so they need not run in sequence. Here they are 1 and
        // 3 with no 2. The default 1 still matches a key.
        prmDto.addMapValue(1, "网页PDF打印");
        prmDto.addMapValue(3, "本机打印");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        prmDto.setValid(false);
        this.add(prmDto);

        // bsp003 picks from bs_label_temp, and its filter holds only the is_valid condition. The
        // template selectors that follow also filter on label_temp_type.
        prmDto = new BsOrgPrmDto("bsp003", "产品LPN打印模板");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSelectorCode("bs_label_temp");
        prmDto.getRuleDto().setSelectorResultColumn("label_temp_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        // The check type 9 is the same one bsp100 uses. Check model and column mirror the
        // selector's bs_label_temp and label_temp_code, and checkOrg is "n".
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(9L));
        prmDto.getRuleDto().setCheckModelCode("bs_label_temp");
        prmDto.getRuleDto().setCheckColumn("label_temp_code");
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("用于入库后补打、分拆产品时打印模板来源。");
        this.add(prmDto);

        // The option keys here start at 0, and the default 0 selects the first of them. This is
        // the second entry switched off with setValid(false).
        prmDto = new BsOrgPrmDto("bsp004", "产品LPN打印模板来源");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "组织下LPN打印模板");
        prmDto.addMapValue(1, "组织下产品LPN打印模板");
        prmDto.addMapValue(2, "先产品入库后组织下产品LPN打印模板");
        prmDto.setDefaultValue(0);
        prmDto.setPrmDesc("");
        prmDto.setValid(false);
        this.add(prmDto);

        // bsp005 and bsp006 offer the same four options with keys 1 to 4. They differ only in
        // default: bsp005 starts at 1 and bsp006 at 2.
        prmDto = new BsOrgPrmDto("bsp005", "齐套条件");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(24);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "在库");
        prmDto.addMapValue(2, "在库+在线剩余");
        prmDto.addMapValue(3, "在库+在线剩余+待入库");
        prmDto.addMapValue(4, "在库+在线剩余+待入库+在途");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp006", "预齐套条件");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(24);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "在库");
        prmDto.addMapValue(2, "在库+在线剩余");
        prmDto.addMapValue(3, "在库+在线剩余+待入库");
        prmDto.addMapValue(4, "在库+在线剩余+待入库+在途");
        prmDto.setDefaultValue(2);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp007 and the entries that use parameter class 1 mix combox, int and selector controls.
        // The parameter class alone does not decide the control type.
        prmDto = new BsOrgPrmDto("bsp007", "分拆打印模式");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(1);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "默认");
        prmDto.addMapValue(2, "自动打印");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // An int entry keeps its bounds in a PrmRuleDto. Here the range is 0 to 32767, the largest
        // value a Java short holds, and nullable is "y". The default 0 sits at the lower bound.
        prmDto = new BsOrgPrmDto("bsp008", "恒温恒湿箱预警存放天数");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(9);
        prmDto.setControlType("int");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setNullable("y");
        prmDto.getRuleDto().setMinValue(0);
        // The D suffix makes the maximum a double literal, while the minimum is passed as a plain
        // int literal. Every int and number entry in this constructor follows that pattern.
        prmDto.getRuleDto().setMaxValue(32767D);
        prmDto.setDefaultValue(0);
        prmDto.setPrmDesc("预警已放入恒温恒湿箱的天数>预警存放天数的原材料。");
        this.add(prmDto);

        // bsp009 uses the same 0 to 32767 range and the same default 0 as bsp008.
        prmDto = new BsOrgPrmDto("bsp009", "恒温恒湿箱最大存放天数");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(9);
        prmDto.setControlType("int");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setNullable("y");
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(32767D);
        prmDto.setDefaultValue(0);
        prmDto.setPrmDesc("当已放入恒温恒湿箱的天数>最大存放天数时，必须烘烤才能使用。");
        this.add(prmDto);

        // The keys are 0 and 1, with 0 as the default, so the entry starts on its first option.
        prmDto = new BsOrgPrmDto("bsp010", "第三方系统库存参与齐套分析");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(24);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不参与");
        prmDto.addMapValue(1, "参与");
        prmDto.setDefaultValue(0);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp013 picks a rule code from bs_label_rule_hd. Its filter adds label_type eq 1, an int
        // value, after the string test is_valid eq "y". It passes 521 to checkTypeToStr. The
        // template entries bsp014 and bsp015 filter label_temp_type on the same number 1 and pass
        // the same 521.
        prmDto = new BsOrgPrmDto("bsp013", "序列LPN生成编码规则");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_label_rule_hd");
        prmDto.getRuleDto().setSelectorResultColumn("label_rule_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        // A second ColumnCondition on the same group, joined with "and". A row must pass both the
        // is_valid test and this label_type test to be offered.
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "label_type", "eq", 1));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(521L));
        prmDto.getRuleDto().setCheckModelCode("bs_label_rule_hd");
        prmDto.getRuleDto().setCheckColumn("label_rule_code");
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("用于原材料LPN生成规则。");
        this.add(prmDto);

        // bsp014 and bsp015 have identical selector, filter and check settings. Only their codes,
        // names and descriptions differ.
        prmDto = new BsOrgPrmDto("bsp014", "详细序列LPN打印模板");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_label_temp");
        prmDto.getRuleDto().setSelectorResultColumn("label_temp_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "label_temp_type", "eq", 1));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(521L));
        prmDto.getRuleDto().setCheckModelCode("bs_label_temp");
        prmDto.getRuleDto().setCheckColumn("label_temp_code");
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("用于原材料LPN打印模板。");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp015", "简易序列LPN打印模板");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_label_temp");
        prmDto.getRuleDto().setSelectorResultColumn("label_temp_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "label_temp_type", "eq", 1));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(521L));
        prmDto.getRuleDto().setCheckModelCode("bs_label_temp");
        prmDto.getRuleDto().setCheckColumn("label_temp_code");
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp016 and bsp017 form a rule and template pair. Both filter their type column on 3 and
        // both pass 2057 to checkTypeToStr.
        prmDto = new BsOrgPrmDto("bsp016", "客退LPN生成编码规则");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_label_rule_hd");
        prmDto.getRuleDto().setSelectorResultColumn("label_rule_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "label_type", "eq", 3));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(2057L));
        prmDto.getRuleDto().setCheckModelCode("bs_label_rule_hd");
        prmDto.getRuleDto().setCheckColumn("label_rule_code");
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp017", "客退LPN打印模板");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_label_temp");
        prmDto.getRuleDto().setSelectorResultColumn("label_temp_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "label_temp_type", "eq", 3));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(2057L));
        prmDto.getRuleDto().setCheckModelCode("bs_label_temp");
        prmDto.getRuleDto().setCheckColumn("label_temp_code");
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp018 and bsp019 form a pair on type number 2 with check argument 1033. bsp124 and
        // bsp125 further down use the same number and the same argument.
        prmDto = new BsOrgPrmDto("bsp018", "容器LPN生成编码规则");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_label_rule_hd");
        prmDto.getRuleDto().setSelectorResultColumn("label_rule_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "label_type", "eq", 2));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(1033L));
        prmDto.getRuleDto().setCheckModelCode("bs_label_rule_hd");
        prmDto.getRuleDto().setCheckColumn("label_rule_code");
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp019", "容器LPN打印模板");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_label_temp");
        prmDto.getRuleDto().setSelectorResultColumn("label_temp_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "label_temp_type", "eq", 2));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(1033L));
        prmDto.getRuleDto().setCheckModelCode("bs_label_temp");
        prmDto.getRuleDto().setCheckColumn("label_temp_code");
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp021 looks up bs_id_qrcode and returns qrcode_code. It filters only on is_valid, uses
        // check type 9 like bsp100, and sets checkOrg "n".
        prmDto = new BsOrgPrmDto("bsp021", "标签二维码解析规则");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_id_qrcode");
        prmDto.getRuleDto().setSelectorResultColumn("qrcode_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(9L));
        prmDto.getRuleDto().setCheckModelCode("bs_id_qrcode");
        prmDto.getRuleDto().setCheckColumn("qrcode_code");
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp022 allows integers from 1 to 4 inclusive and defaults to 2, which lies inside that
        // range.
        prmDto = new BsOrgPrmDto("bsp022", "LED项数");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(1);
        prmDto.setControlType("int");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setNullable("y");
        prmDto.getRuleDto().setMinValue(1);
        prmDto.getRuleDto().setMaxValue(4D);
        prmDto.setDefaultValue(2);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp023", "指定物料需求");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(1);
        prmDto.setControlType("combox");
        // What a key means is set per entry. Here 0 is 是 and 1 is 否. bsp153 uses 0 for 否 and 1 for
        // 是, and bsp098 uses 1 for 否 and 2 for 是. Code reading a stored key must check the options
        // of that specific parameter.
        prmDto.addMapValue(0, "是");
        prmDto.addMapValue(1, "否");
        prmDto.setDefaultValue(0);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp024", "LED供应商管控模式");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(1);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "严格管控");
        prmDto.setDefaultValue(0);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp025 and bsp026 form a pair on type number 6 with check argument 16393.
        prmDto = new BsOrgPrmDto("bsp025", "设备LPN生成规则");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_label_rule_hd");
        prmDto.getRuleDto().setSelectorResultColumn("label_rule_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "label_type", "eq", 6));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(16393L));
        prmDto.getRuleDto().setCheckModelCode("bs_label_rule_hd");
        prmDto.getRuleDto().setCheckColumn("label_rule_code");
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp026", "设备LPN打印模板");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_label_temp");
        prmDto.getRuleDto().setSelectorResultColumn("label_temp_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "label_temp_type", "eq", 6));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(16393L));
        prmDto.getRuleDto().setCheckModelCode("bs_label_temp");
        prmDto.getRuleDto().setCheckColumn("label_temp_code");
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp027 and bsp028 form a pair on type number 7 with check argument 32777.
        prmDto = new BsOrgPrmDto("bsp027", "工装LPN生成规则");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_label_rule_hd");
        prmDto.getRuleDto().setSelectorResultColumn("label_rule_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "label_type", "eq", 7));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(32777L));
        prmDto.getRuleDto().setCheckModelCode("bs_label_rule_hd");
        prmDto.getRuleDto().setCheckColumn("label_rule_code");
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp028", "工装LPN打印模板");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_label_temp");
        prmDto.getRuleDto().setSelectorResultColumn("label_temp_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "label_temp_type", "eq", 7));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(32777L));
        prmDto.getRuleDto().setCheckModelCode("bs_label_temp");
        prmDto.getRuleDto().setCheckColumn("label_temp_code");
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp029 and bsp030 form a pair on type number 8 with check argument 65545.
        prmDto = new BsOrgPrmDto("bsp029", "备件LPN生成规则");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_label_rule_hd");
        prmDto.getRuleDto().setSelectorResultColumn("label_rule_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "label_type", "eq", 8));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(65545L));
        prmDto.getRuleDto().setCheckModelCode("bs_label_rule_hd");
        prmDto.getRuleDto().setCheckColumn("label_rule_code");
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp030", "备件LPN打印模板");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_label_temp");
        prmDto.getRuleDto().setSelectorResultColumn("label_temp_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "label_temp_type", "eq", 8));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(65545L));
        prmDto.getRuleDto().setCheckModelCode("bs_label_temp");
        prmDto.getRuleDto().setCheckColumn("label_temp_code");
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // Two options with keys 1 and 2; the default is key 1.
        prmDto = new BsOrgPrmDto("bsp031", "出库规则");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(1);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "FIFO");
        prmDto.addMapValue(2, "LIFO");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp032, bsp033 and bsp034 share the range 0 to 999999 and the default 1. Only their code
        // and name differ.
        prmDto = new BsOrgPrmDto("bsp032", "A材出库粒度（天）");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(1);
        prmDto.setControlType("int");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setNullable("y");
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999D);
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp033", "B材出库粒度（天）");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(1);
        prmDto.setControlType("int");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setNullable("y");
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999D);
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp034", "C材出库粒度（天）");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(1);
        prmDto.setControlType("int");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setNullable("y");
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999D);
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp035 is a two-option combox in parameter class 10. Its description states the rule for
        // the second option, 2.
        prmDto = new BsOrgPrmDto("bsp035", "保税管控粒度");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(10);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "仓库");
        prmDto.addMapValue(2, "仓库+物料");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("当管控粒度为“仓库+物料”时，表示仓库与物料的保税属性必须相同。");
        this.add(prmDto);

        // The equipment listCombox entries (bsp036 to bsp044, bsp169, bsp129 and bsp173) offer the
        // same eight keys: 1 to 7, then 9, with no 8. The default null means none starts selected.
        // bsp189 near the end extends this list with 8 and 10.
        prmDto = new BsOrgPrmDto("bsp036", "设备类入库需检验范围");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(9);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "贴片设备");
        prmDto.addMapValue(3, "印刷机");
        prmDto.addMapValue(4, "插件设备");
        prmDto.addMapValue(5, "烘烤箱");
        prmDto.addMapValue(6, "恒温恒湿箱");
        prmDto.addMapValue(7, "智能物流机器人");
        prmDto.addMapValue(9, "提升机");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp037", "设备类领用前需检验类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(9);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "贴片设备");
        prmDto.addMapValue(3, "印刷机");
        prmDto.addMapValue(4, "插件设备");
        prmDto.addMapValue(5, "烘烤箱");
        prmDto.addMapValue(6, "恒温恒湿箱");
        prmDto.addMapValue(7, "智能物流机器人");
        prmDto.addMapValue(9, "提升机");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp038", "设备类保养后需检验类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(9);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "贴片设备");
        prmDto.addMapValue(3, "印刷机");
        prmDto.addMapValue(4, "插件设备");
        prmDto.addMapValue(5, "烘烤箱");
        prmDto.addMapValue(6, "恒温恒湿箱");
        prmDto.addMapValue(7, "智能物流机器人");
        prmDto.addMapValue(9, "提升机");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp039", "设备类归还后需检验类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(9);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "贴片设备");
        prmDto.addMapValue(3, "印刷机");
        prmDto.addMapValue(4, "插件设备");
        prmDto.addMapValue(5, "烘烤箱");
        prmDto.addMapValue(6, "恒温恒湿箱");
        prmDto.addMapValue(7, "智能物流机器人");
        prmDto.addMapValue(9, "提升机");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp040", "设备类启用出库类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(9);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "贴片设备");
        prmDto.addMapValue(3, "印刷机");
        prmDto.addMapValue(4, "插件设备");
        prmDto.addMapValue(5, "烘烤箱");
        prmDto.addMapValue(6, "恒温恒湿箱");
        prmDto.addMapValue(7, "智能物流机器人");
        prmDto.addMapValue(9, "提升机");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("启用后，领用或上线时必须先通过申请单出库才能操作。");
        this.add(prmDto);

        // The equipment entries split by parameter class. bsp036 to bsp040 use class 9, and bsp041
        // to bsp044, bsp169, bsp129, bsp173 and bsp189 use class 4. All of them share product
        // class 4.
        prmDto = new BsOrgPrmDto("bsp041", "设备类来料入库需交易类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(4);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "贴片设备");
        prmDto.addMapValue(3, "印刷机");
        prmDto.addMapValue(4, "插件设备");
        prmDto.addMapValue(5, "烘烤箱");
        prmDto.addMapValue(6, "恒温恒湿箱");
        prmDto.addMapValue(7, "智能物流机器人");
        prmDto.addMapValue(9, "提升机");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp042", "设备类调拨需交易类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(4);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "贴片设备");
        prmDto.addMapValue(3, "印刷机");
        prmDto.addMapValue(4, "插件设备");
        prmDto.addMapValue(5, "烘烤箱");
        prmDto.addMapValue(6, "恒温恒湿箱");
        prmDto.addMapValue(7, "智能物流机器人");
        prmDto.addMapValue(9, "提升机");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp043", "设备类报废需交易类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(4);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "贴片设备");
        prmDto.addMapValue(3, "印刷机");
        prmDto.addMapValue(4, "插件设备");
        prmDto.addMapValue(5, "烘烤箱");
        prmDto.addMapValue(6, "恒温恒湿箱");
        prmDto.addMapValue(7, "智能物流机器人");
        prmDto.addMapValue(9, "提升机");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp044", "设备类外部送修需交易类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(4);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "贴片设备");
        prmDto.addMapValue(3, "印刷机");
        prmDto.addMapValue(4, "插件设备");
        prmDto.addMapValue(5, "烘烤箱");
        prmDto.addMapValue(6, "恒温恒湿箱");
        prmDto.addMapValue(7, "智能物流机器人");
        prmDto.addMapValue(9, "提升机");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp169 is written here, next to its equipment siblings, so it is added before bsp045
        // despite its larger number.
        prmDto = new BsOrgPrmDto("bsp169", "设备类退货需交易类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(4);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "贴片设备");
        prmDto.addMapValue(3, "印刷机");
        prmDto.addMapValue(4, "插件设备");
        prmDto.addMapValue(5, "烘烤箱");
        prmDto.addMapValue(6, "恒温恒湿箱");
        prmDto.addMapValue(7, "智能物流机器人");
        prmDto.addMapValue(9, "提升机");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // The tooling listCombox entries offer keys 0 to 4, so their first option uses key 0,
        // unlike the equipment and spare-part lists, which start at 1. bsp190 further down extends
        // this set with keys 5 to 8.
        prmDto = new BsOrgPrmDto("bsp045", "工装类入库需检验类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(9);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(0, "普通分类");
        prmDto.addMapValue(1, "模治具");
        prmDto.addMapValue(2, "钢网");
        prmDto.addMapValue(3, "刮刀");
        prmDto.addMapValue(4, "刀具");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp046", "工装类领用前需检验类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(9);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(0, "普通分类");
        prmDto.addMapValue(1, "模治具");
        prmDto.addMapValue(2, "钢网");
        prmDto.addMapValue(3, "刮刀");
        prmDto.addMapValue(4, "刀具");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp047", "工装类保养后需检验类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(9);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(0, "普通分类");
        prmDto.addMapValue(1, "模治具");
        prmDto.addMapValue(2, "钢网");
        prmDto.addMapValue(3, "刮刀");
        prmDto.addMapValue(4, "刀具");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp048", "工装类归还后需检验类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(9);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(0, "普通分类");
        prmDto.addMapValue(1, "模治具");
        prmDto.addMapValue(2, "钢网");
        prmDto.addMapValue(3, "刮刀");
        prmDto.addMapValue(4, "刀具");
        prmDto.setDefaultValue(null);
        // bsp048 gets a PrmRuleDto only to carry a mutex code. It names bsp109, and bsp109 names
        // bsp048 back. The rule is attached after setDefaultValue, and the order does not matter
        // because setDefaultValue is called on prmDto, not on its rule.
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMutexPrmCode("bsp109");
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp049", "工装类启用出库类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(9);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(0, "普通分类");
        prmDto.addMapValue(1, "模治具");
        prmDto.addMapValue(2, "钢网");
        prmDto.addMapValue(3, "刮刀");
        prmDto.addMapValue(4, "刀具");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("领用或上线时必须先通过申请单出库才能操作。");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp050", "工装类来料入库需交易类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(4);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(0, "普通分类");
        prmDto.addMapValue(1, "模治具");
        prmDto.addMapValue(2, "钢网");
        prmDto.addMapValue(3, "刮刀");
        prmDto.addMapValue(4, "刀具");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp051", "工装类调拨需交易类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(4);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(0, "普通分类");
        prmDto.addMapValue(1, "模治具");
        prmDto.addMapValue(2, "钢网");
        prmDto.addMapValue(3, "刮刀");
        prmDto.addMapValue(4, "刀具");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp052", "工装类报废需交易类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(4);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(0, "普通分类");
        prmDto.addMapValue(1, "模治具");
        prmDto.addMapValue(2, "钢网");
        prmDto.addMapValue(3, "刮刀");
        prmDto.addMapValue(4, "刀具");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp053", "工装类外部送修需交易类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(4);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(0, "普通分类");
        prmDto.addMapValue(1, "模治具");
        prmDto.addMapValue(2, "钢网");
        prmDto.addMapValue(3, "刮刀");
        prmDto.addMapValue(4, "刀具");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp170", "工装类退货需交易类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(4);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(0, "普通分类");
        prmDto.addMapValue(1, "模治具");
        prmDto.addMapValue(2, "钢网");
        prmDto.addMapValue(3, "刮刀");
        prmDto.addMapValue(4, "刀具");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // The spare-part listCombox entries (bsp054 to bsp059, bsp104 to bsp106, bsp171, bsp111
        // and bsp191) all offer keys 1 and 2 and default to null.
        prmDto = new BsOrgPrmDto("bsp054", "备件类入库需检验类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(9);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "供料器");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp055", "备件类领用前需检验类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(9);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "供料器");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp056", "备件类保养后需检验类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(9);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "供料器");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp057", "备件类归还后需检验类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(9);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "供料器");
        prmDto.setDefaultValue(null);
        // bsp057 and bsp111 name each other as mutex parameters, in the same way as the bsp048 and
        // bsp109 pair.
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMutexPrmCode("bsp111");
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp058", "备件类启用出库类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(9);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "供料器");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("领用或上线时必须先通过申请单出库才能操作。");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp059", "备件类来料入库需交易类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(4);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "供料器");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // Four options with keys 1 to 4; the default is 1.
        prmDto = new BsOrgPrmDto("bsp060", "物料交易模式");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(4);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "物料");
        prmDto.addMapValue(2, "物料+批次");
        prmDto.addMapValue(3, "物料+SKU");
        prmDto.addMapValue(4, "物料+批次+SKU");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp061", "散料定义");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(10);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "以物料最小包装数为准，当最小包装数为零时，默认整包装");
        prmDto.addMapValue(2, "以初始收料数量为准");
        prmDto.addMapValue(3, "当物料最小包装数大于零时，以物料最小包装数为准，否则以初始收料数量为准");
        prmDto.setDefaultValue(1);
        // bsp061 passes null to setPrmDesc, whereas the blocks around it pass a string literal.
        prmDto.setPrmDesc(null);
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp064", "LPN分拆与第三方交易");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(4);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "交易");
        prmDto.addMapValue(2, "不交易");
        prmDto.setDefaultValue(2);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp065 filters rules on label_type 4 with check argument 4105. The template entry bsp163
        // filters label_temp_type on 4 and passes the same 4105.
        prmDto = new BsOrgPrmDto("bsp065", "物料生产批次生成编码规则");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_label_rule_hd");
        prmDto.getRuleDto().setSelectorResultColumn("label_rule_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "label_type", "eq", 4));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(4105L));
        prmDto.getRuleDto().setCheckModelCode("bs_label_rule_hd");
        prmDto.getRuleDto().setCheckColumn("label_rule_code");
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp066 to bsp069 in parameter class 26 never call setPrmDesc, so their description keeps
        // whatever BsOrgPrmDto starts with. bsp066 defaults to 2, its second option.
        prmDto = new BsOrgPrmDto("bsp066", "自动绑定默认储位");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(26);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "启用");
        prmDto.addMapValue(2, "禁用");
        prmDto.setDefaultValue(2);
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp067", "绑定储位管控模式");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(26);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "不管控");
        prmDto.addMapValue(2, "储位必须指定物料");
        prmDto.addMapValue(3, "若储位指定物料时严格管控，否则不管控");
        prmDto.setDefaultValue(1);
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp068", "物料存放储位管控模式");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(26);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "不管控");
        prmDto.addMapValue(2, "不允许存放多个储位");
        prmDto.setDefaultValue(1);
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp069", "入库批次管理方式");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(26);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "按入库确认单");
        prmDto.addMapValue(2, "生产批次");
        prmDto.addMapValue(3, "D/C");
        prmDto.setDefaultValue(1);
        this.add(prmDto);

        // bsp070 to bsp076 share parameter class 27 and product class 2. bsp072 is the only int
        // entry among them.
        prmDto = new BsOrgPrmDto("bsp070", "自定义盘点锁定模式");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(27);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "静态");
        prmDto.addMapValue(2, "动态");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp072", "最大盘点倍数");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(27);
        prmDto.setControlType("int");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setNullable("y");
        // The minimum here is 1, not 0, so with the maximum 999999 the allowed range is 1 to
        // 999999, and the default 1 sits at the lower bound.
        prmDto.getRuleDto().setMinValue(1);
        prmDto.getRuleDto().setMaxValue(999999D);
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp073", "盘点倍数基准");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(27);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "以物料最小包装数为准");
        prmDto.addMapValue(2, "以初始收料数量为准");
        prmDto.addMapValue(3, "当物料最小包装数大于零时，以物料最小包装数为准，否则以初始收料数量为准");
        // The default 3 picks the third option, not the first, unlike most combox entries nearby.
        prmDto.setDefaultValue(3);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp074", "盘点模式");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(27);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "默认");
        prmDto.addMapValue(2, "粗盘");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp075", "盘点平账类型");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(27);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "按物料编码");
        prmDto.addMapValue(2, "按LPN");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp076", "盘点ERP队列交易模式");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(27);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "单笔模式");
        prmDto.addMapValue(2, "盘盈盘亏模式");
        // The default 2 selects the second of the two options.
        prmDto.setDefaultValue(2);
        prmDto.setPrmDesc("单笔模式指通过交易数量的正负判断盘盈或盘亏。");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp077", "湿敏元器件烘烤品质确认模式");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(9);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "封包需确认");
        prmDto.addMapValue(2, "封包不需确认");
        prmDto.setDefaultValue(2);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp079", "保税仓与非保税仓调拨模式");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(9);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "禁止互调");
        prmDto.addMapValue(2, "双向");
        prmDto.addMapValue(3, "保税仓转非保税仓");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp080 and bsp081 list the same six keys, 1, 2, 4, 5, 6 and 7, with no 3. Each names the
        // other through setMutexPrmCode, so each side's rule refers to the other.
        prmDto = new BsOrgPrmDto("bsp080", "领料确认范围");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(6);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "调拨单");
        prmDto.addMapValue(2, "生产出库单");
        prmDto.addMapValue(4, "其它出库单");
        prmDto.addMapValue(5, "不良品出库单");
        prmDto.addMapValue(6, "自定义出库单");
        prmDto.addMapValue(7, "维修领料单-无工单");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMutexPrmCode("bsp081");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp081", "领料交易范围");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(6);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "调拨单");
        prmDto.addMapValue(2, "生产出库单");
        prmDto.addMapValue(4, "其它出库单");
        prmDto.addMapValue(5, "不良品出库单");
        prmDto.addMapValue(6, "自定义出库单");
        prmDto.addMapValue(7, "维修领料单-无工单");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMutexPrmCode("bsp080");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp082", "调拨交易模式");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(4);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "单笔");
        prmDto.addMapValue(2, "调出调入");
        prmDto.setDefaultValue(2);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp084 is the third entry switched off with setValid(false), and it sets no description.
        prmDto = new BsOrgPrmDto("bsp084", "标签管理模板优先级");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "产品优先");
        prmDto.addMapValue(2, "客户优先");
        prmDto.setDefaultValue(1);
        prmDto.setValid(false);
        this.add(prmDto);

        // The quality entries use product class 5 and parameter class 28. Their inspection keys
        // are not consecutive; here they are 1, 7, 8 and 13.
        prmDto = new BsOrgPrmDto("bsp085", "加严放宽范围");
        prmDto.setOrgProductClass(5);
        prmDto.setPrmClass(28);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "来料检验（IQC）");
        prmDto.addMapValue(7, "最终检验（FQC）");
        prmDto.addMapValue(8, "出货检验（OQC）");
        prmDto.addMapValue(13, "生产入库检验");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp087", "免检需检验确认范围");
        prmDto.setOrgProductClass(5);
        prmDto.setPrmClass(28);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "来料检验（IQC）");
        prmDto.addMapValue(7, "最终检验（FQC）");
        prmDto.addMapValue(8, "出货检验（OQC）");
        prmDto.addMapValue(12, "工序过程检验");
        prmDto.addMapValue(13, "生产入库检验");
        // The listCombox default is built by CoreUtils.getCommaStr from exactly the five option
        // keys added above, 1, 7, 8, 12 and 13, so every option is part of the default.
        prmDto.setDefaultValue(CoreUtils.getCommaStr(1, 7, 8, 12, 13));
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp088", "启用MRB范围");
        prmDto.setOrgProductClass(5);
        prmDto.setPrmClass(28);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "来料检验（IQC）");
        prmDto.addMapValue(2, "超期复检");
        prmDto.addMapValue(3, "在库检验");
        prmDto.addMapValue(7, "最终检验（FQC）");
        prmDto.addMapValue(8, "出货检验（OQC）");
        prmDto.addMapValue(12, "工序过程检验");
        prmDto.addMapValue(13, "生产入库检验");
        // Here the default again lists every option key, all seven: 1, 2, 3, 7, 8, 12 and 13.
        prmDto.setDefaultValue(CoreUtils.getCommaStr(1, 2, 3, 7, 8, 12, 13));
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp089 and bsp090 share the twelve keys 1 to 13 with 6 skipped, and both default to
        // null.
        prmDto = new BsOrgPrmDto("bsp089", "检验项目允许编辑范围");
        prmDto.setOrgProductClass(5);
        prmDto.setPrmClass(28);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "来料检验（IQC）");
        prmDto.addMapValue(2, "超期复检");
        prmDto.addMapValue(3, "在库检验");
        prmDto.addMapValue(4, "首件检验");
        prmDto.addMapValue(5, "末件检验");
        prmDto.addMapValue(7, "最终检验（FQC）");
        prmDto.addMapValue(8, "出货检验（OQC）");
        prmDto.addMapValue(9, "上料检验");
        prmDto.addMapValue(10, "退料检验");
        prmDto.addMapValue(11, "出库检验");
        prmDto.addMapValue(12, "工序过程检验");
        prmDto.addMapValue(13, "生产入库检验");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp090", "未维护检验项目允许建单范围");
        prmDto.setOrgProductClass(5);
        prmDto.setPrmClass(28);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "来料检验（IQC）");
        prmDto.addMapValue(2, "超期复检");
        prmDto.addMapValue(3, "在库检验");
        prmDto.addMapValue(4, "首件检验");
        prmDto.addMapValue(5, "末件检验");
        prmDto.addMapValue(7, "最终检验（FQC）");
        prmDto.addMapValue(8, "出货检验（OQC）");
        prmDto.addMapValue(9, "上料检验");
        prmDto.addMapValue(10, "退料检验");
        prmDto.addMapValue(11, "出库检验");
        prmDto.addMapValue(12, "工序过程检验");
        prmDto.addMapValue(13, "生产入库检验");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // A listCombox with a single option, key 1.
        prmDto = new BsOrgPrmDto("bsp091", "检验需要开箱抽样范围");
        prmDto.setOrgProductClass(5);
        prmDto.setPrmClass(28);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "来料检验（IQC）");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp092 and bsp093 both accept 1 to 999999 and default to 60, inside that range.
        prmDto = new BsOrgPrmDto("bsp092", "待检超时预警时间（分钟）");
        prmDto.setOrgProductClass(5);
        prmDto.setPrmClass(28);
        prmDto.setControlType("int");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setNullable("y");
        prmDto.getRuleDto().setMinValue(1);
        prmDto.getRuleDto().setMaxValue(999999D);
        prmDto.setDefaultValue(60);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp093", "检验超时预警时间（分钟）");
        prmDto.setOrgProductClass(5);
        prmDto.setPrmClass(28);
        prmDto.setControlType("int");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setNullable("y");
        prmDto.getRuleDto().setMinValue(1);
        prmDto.getRuleDto().setMaxValue(999999D);
        prmDto.setDefaultValue(60);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // A number entry adds size and precision to its bounds. The maximum 999999.99 has eight
        // digits, two of them after the point, which matches the size 8 and precision 2 set below.
        // The default 24 is inside the range.
        prmDto = new BsOrgPrmDto("bsp096", "锡膏胶水回温先进先出粒度（小时）");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(17);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setNullable("y");
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(24);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp097 and bsp098 set no description. bsp098 puts 否 on key 1 and 是 on key 2.
        prmDto = new BsOrgPrmDto("bsp097", "锡膏胶水计时方式");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(17);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "按实际时间");
        prmDto.addMapValue(2, "按标准时间");
        prmDto.setDefaultValue(1);
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp098", "锡膏粘力测试为抽测工序");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(17);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "否");
        prmDto.addMapValue(2, "是");
        prmDto.setDefaultValue(1);
        this.add(prmDto);

        // bsp099 uses the same number rule as bsp096, 0 to 999999.99 with size 8 and precision 2,
        // but defaults to 1.
        prmDto = new BsOrgPrmDto("bsp099", "最大退料倍数");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(10);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setNullable("y");
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp102 picks a store_code from bs_store through three conditions joined with "and":
        // is_valid eq "y", is_virtual eq "y", and ppt_type eq the int 1. It passes 2569 to
        // checkTypeToStr with checkOrg "y". bsp126 and bsp127 repeat this setup exactly.
        prmDto = new BsOrgPrmDto("bsp102", "自定义出库单默认虚拟库编码");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(1);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_store");
        prmDto.getRuleDto().setSelectorResultColumn("store_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_virtual", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "ppt_type", "eq", 1));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(2569L));
        prmDto.getRuleDto().setCheckModelCode("bs_store");
        prmDto.getRuleDto().setCheckColumn("store_code");
        prmDto.getRuleDto().setCheckOrg("y");
        prmDto.setDefaultValue(null);
        // No setPrmDesc call here, so the description keeps its initial value, as in bsp124 to
        // bsp127.
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp104", "备件类调拨需交易类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(4);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "供料器");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp105", "备件类报废需交易类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(4);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "供料器");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp106", "备件类外部送修需交易类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(4);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "供料器");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp171", "备件类退货需交易类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(4);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "供料器");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp109 uses the tooling key set 0 to 4 and names bsp048 as its mutex partner, closing
        // the pair opened there.
        prmDto = new BsOrgPrmDto("bsp109", "工装类归还后需保养类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(9);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(0, "普通分类");
        prmDto.addMapValue(1, "模治具");
        prmDto.addMapValue(2, "钢网");
        prmDto.addMapValue(3, "刮刀");
        prmDto.addMapValue(4, "刀具");
        prmDto.setDefaultValue(null);
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMutexPrmCode("bsp048");
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp111 names bsp057 as its mutex partner and offers the spare-part keys 1 and 2.
        prmDto = new BsOrgPrmDto("bsp111", "备件类归还后需保养类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(9);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "供料器");
        prmDto.setDefaultValue(null);
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMutexPrmCode("bsp057");
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp120", "维修步骤");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(16);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "指派+接收+评分");
        prmDto.addMapValue(2, "指派+接收");
        prmDto.addMapValue(3, "评分");
        prmDto.addMapValue(4, "无");
        prmDto.setPrmDesc("");
        // setDefaultValue follows setPrmDesc here; each setter changes only its own property, so
        // the order has no effect. The default 4 is the last of the four options.
        prmDto.setDefaultValue(4);
        this.add(prmDto);

        // bsp121 opens the entries with product class 7. The others are bsp124, bsp125, bsp141,
        // bsp151 and bsp162.
        prmDto = new BsOrgPrmDto("bsp121", "采购接单确认模式");
        prmDto.setOrgProductClass(7);
        prmDto.setPrmClass(29);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "自动确认");
        prmDto.addMapValue(2, "手动确认");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp122 has seven options but no setDefaultValue call, so its default stays as
        // BsOrgPrmDto leaves it. bsp123 is the same except that key 3 is absent.
        prmDto = new BsOrgPrmDto("bsp122", "启用在库仓储设备类型");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(32);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "智能料塔");
        prmDto.addMapValue(2, "亮灯货架");
        prmDto.addMapValue(3, "AGV");
        prmDto.addMapValue(4, "CTU货架");
        prmDto.addMapValue(5, "立库货架");
        prmDto.addMapValue(6, "感应货架");
        prmDto.addMapValue(7, "智慧中央仓");
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp123", "不管控出库规则设备类型");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(32);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "智能料塔");
        prmDto.addMapValue(2, "亮灯货架");
        prmDto.addMapValue(4, "CTU货架");
        prmDto.addMapValue(5, "立库货架");
        prmDto.addMapValue(6, "感应货架");
        prmDto.addMapValue(7, "智慧中央仓");
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp124 and bsp125 use type number 2 and check argument 1033, the same as bsp018 and
        // bsp019, under product class 7 and parameter class 30.
        prmDto = new BsOrgPrmDto("bsp124", "供应商箱号生成编码规则");
        prmDto.setOrgProductClass(7);
        prmDto.setPrmClass(30);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_label_rule_hd");
        prmDto.getRuleDto().setSelectorResultColumn("label_rule_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "label_type", "eq", 2));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(1033L));
        prmDto.getRuleDto().setCheckModelCode("bs_label_rule_hd");
        prmDto.getRuleDto().setCheckColumn("label_rule_code");
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp125", "供应商箱号打印模板");
        prmDto.setOrgProductClass(7);
        prmDto.setPrmClass(30);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_label_temp");
        prmDto.getRuleDto().setSelectorResultColumn("label_temp_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "label_temp_type", "eq", 2));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(1033L));
        prmDto.getRuleDto().setCheckModelCode("bs_label_temp");
        prmDto.getRuleDto().setCheckColumn("label_temp_code");
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        this.add(prmDto);

        // bsp126 has the same virtual-store selector and check as bsp102, including checkOrg "y".
        prmDto = new BsOrgPrmDto("bsp126", "生产出库单默认虚拟库编码");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(1);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_store");
        prmDto.getRuleDto().setSelectorResultColumn("store_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_virtual", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "ppt_type", "eq", 1));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(2569L));
        prmDto.getRuleDto().setCheckModelCode("bs_store");
        prmDto.getRuleDto().setCheckColumn("store_code");
        prmDto.getRuleDto().setCheckOrg("y");
        prmDto.setDefaultValue(null);
        this.add(prmDto);

        // bsp127 repeats the bsp102 store selector setup again.
        prmDto = new BsOrgPrmDto("bsp127", "其它出库单默认虚拟库编码");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(1);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_store");
        prmDto.getRuleDto().setSelectorResultColumn("store_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_virtual", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "ppt_type", "eq", 1));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(2569L));
        prmDto.getRuleDto().setCheckModelCode("bs_store");
        prmDto.getRuleDto().setCheckColumn("store_code");
        prmDto.getRuleDto().setCheckOrg("y");
        prmDto.setDefaultValue(null);
        this.add(prmDto);

        // bsp129 uses the equipment key set 1 to 7 and 9. bsp130 uses the tooling key set 0 to 4.
        prmDto = new BsOrgPrmDto("bsp129", "设备类外部校准需交易类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(4);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "贴片设备");
        prmDto.addMapValue(3, "印刷机");
        prmDto.addMapValue(4, "插件设备");
        prmDto.addMapValue(5, "烘烤箱");
        prmDto.addMapValue(6, "恒温恒湿箱");
        prmDto.addMapValue(7, "智能物流机器人");
        prmDto.addMapValue(9, "提升机");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp130", "工装类外部校准需交易类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(4);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(0, "普通分类");
        prmDto.addMapValue(1, "模治具");
        prmDto.addMapValue(2, "钢网");
        prmDto.addMapValue(3, "刮刀");
        prmDto.addMapValue(4, "刀具");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // The keys are 1 and 3 with no 2, and the default 3 selects the second of the two options.
        prmDto = new BsOrgPrmDto("bsp131", "批次管控模式");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(1);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "严格管控相同");
        prmDto.addMapValue(3, "不管控");
        prmDto.setDefaultValue(3);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // Keys 0 to 2, defaulting to 0, the first option.
        prmDto = new BsOrgPrmDto("bsp132", "保税物料发料模式");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(1);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "严格管控");
        prmDto.addMapValue(2, "优先使用");
        prmDto.setDefaultValue(0);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // A single-option listCombox, whose only key is 2, not 1.
        prmDto = new BsOrgPrmDto("bsp133", "按净需求核算超发范围");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(1);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(2, "生产出库单");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp134 and bsp135 each offer only key 2 and name each other as mutex partners, both in
        // parameter class 3.
        prmDto = new BsOrgPrmDto("bsp134", "主替料不允许超发范围");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(3);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(2, "生产出库单");
        prmDto.setDefaultValue(null);
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMutexPrmCode("bsp135");
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp135", "主替料保证需求后超发范围");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(3);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(2, "生产出库单");
        prmDto.setDefaultValue(null);
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMutexPrmCode("bsp134");
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // Three options with keys 1 to 3. bsp137 to bsp139 add a fourth option, key 4.
        prmDto = new BsOrgPrmDto("bsp136", "散料优先出库范围");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(1);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "生产出库单");
        prmDto.addMapValue(2, "其它出库单");
        prmDto.addMapValue(3, "自定义出库单");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp137", "A材允许超发范围");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(3);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "生产出库单");
        prmDto.addMapValue(2, "其它出库单");
        prmDto.addMapValue(3, "自定义出库单");
        prmDto.addMapValue(4, "维修领料单");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp138", "B材允许超发范围");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(3);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "生产出库单");
        prmDto.addMapValue(2, "其它出库单");
        prmDto.addMapValue(3, "自定义出库单");
        prmDto.addMapValue(4, "维修领料单");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp139", "C材允许超发范围");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(3);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "生产出库单");
        prmDto.addMapValue(2, "其它出库单");
        prmDto.addMapValue(3, "自定义出库单");
        prmDto.addMapValue(4, "维修领料单");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // Key 1 is 启用 and key 2 is 不启用; the default 2 selects the second option.
        prmDto = new BsOrgPrmDto("bsp141", "供应商发货预约");
        prmDto.setOrgProductClass(7);
        prmDto.setPrmClass(31);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "启用");
        prmDto.addMapValue(2, "不启用");
        prmDto.setDefaultValue(2);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp143", "拣货方式");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(1);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "边拣边分");
        prmDto.addMapValue(2, "先拣后分");
        prmDto.setDefaultValue(2);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp144", "智能物流容器装箱规则");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(32);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "上架时散料与整包装不允许混放");
        prmDto.addMapValue(2, "不管控");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp145, bsp146 and bsp147 share the six keys 1, 2, 3, 4, 6 and 11. The gaps at 5 and 7
        // to 10 are kept as written.
        prmDto = new BsOrgPrmDto("bsp145", "允许退料范围");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(10);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "生产出库单");
        prmDto.addMapValue(2, "其它出库单");
        prmDto.addMapValue(3, "不良品出库单");
        prmDto.addMapValue(4, "供应商退货单");
        prmDto.addMapValue(6, "自定义出库单");
        prmDto.addMapValue(11, "产品出货单");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp146", "退料交接范围");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(10);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "生产出库单");
        prmDto.addMapValue(2, "其它出库单");
        prmDto.addMapValue(3, "不良品出库单");
        prmDto.addMapValue(4, "供应商退货单");
        prmDto.addMapValue(6, "自定义出库单");
        prmDto.addMapValue(11, "产品出货单");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp147", "退料检验范围");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(10);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "生产出库单");
        prmDto.addMapValue(2, "其它出库单");
        prmDto.addMapValue(3, "不良品出库单");
        prmDto.addMapValue(4, "供应商退货单");
        prmDto.addMapValue(6, "自定义出库单");
        prmDto.addMapValue(11, "产品出货单");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp148 and bsp149 name each other as mutex partners and offer the same three keys: 1, 2
        // and 6.
        prmDto = new BsOrgPrmDto("bsp148", "虚拟库范围");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(4);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "生产出库单");
        prmDto.addMapValue(2, "其它出库单");
        prmDto.addMapValue(6, "自定义出库单");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMutexPrmCode("bsp149");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp149", "超发范围");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(4);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "生产出库单");
        prmDto.addMapValue(2, "其它出库单");
        prmDto.addMapValue(6, "自定义出库单");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMutexPrmCode("bsp148");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp150 offers the six keys 1, 2, 3, 7, 8 and 13 and defaults to null, while bsp088
        // defaults to its full key list.
        prmDto = new BsOrgPrmDto("bsp150", "启用检验交易");
        prmDto.setOrgProductClass(5);
        prmDto.setPrmClass(28);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "来料检验（IQC）");
        prmDto.addMapValue(2, "超期复检");
        prmDto.addMapValue(3, "在库检验");
        prmDto.addMapValue(7, "最终检验（FQC）");
        prmDto.addMapValue(8, "出货检验（OQC）");
        prmDto.addMapValue(13, "生产入库检验");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp151", "采购单管控模式");
        prmDto.setOrgProductClass(7);
        prmDto.setPrmClass(29);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "不管控");
        prmDto.addMapValue(2, "严格管控");
        prmDto.setDefaultValue(1);
        // Its description ties the first option, 不管控, to less checking on supplier LPN/box
        // registration and delivery notes.
        prmDto.setPrmDesc("值为不管控时，供应商LPN/箱号注册及发货单维护不管控采购单编码录入，且发货单不推送至WMS仓库管理系统。");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp152", "非生产时间投产管控方式");
        prmDto.setOrgProductClass(3);
        prmDto.setPrmClass(14);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "不管控");
        prmDto.addMapValue(2, "提示");
        prmDto.addMapValue(3, "严格管控");
        prmDto.setDefaultValue(2);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // Here 0 is 否 and 1 is 是, and the default 1 selects 是.
        prmDto = new BsOrgPrmDto("bsp153", "对接ERP");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(34);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "否");
        prmDto.addMapValue(1, "是");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp155 and bsp156 offer the same three options with keys 1 to 3, and both default to 1.
        prmDto = new BsOrgPrmDto("bsp155", "良品退料仓库交易模式");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(4);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "退回原仓库");
        prmDto.addMapValue(2, "退回指定仓库");
        prmDto.addMapValue(3, "退回原仓库再调拨");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp156", "不良品退料仓库交易模式");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(4);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "退回原仓库");
        prmDto.addMapValue(2, "退回指定仓库");
        prmDto.addMapValue(3, "退回原仓库再调拨");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp157", "物料超退模式");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(4);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "不管控");
        prmDto.addMapValue(2, "不允许超退");
        prmDto.setDefaultValue(2);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp158", "虚拟库超领交易模式");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(1);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "虚拟库直接超领");
        prmDto.addMapValue(2, "先调回原仓再从原仓超领");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp159 and bsp160 are another reciprocal mutex pair, each offering keys 1, 2 and 6.
        prmDto = new BsOrgPrmDto("bsp159", "出库品质全检范围");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(1);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "生产出库单");
        prmDto.addMapValue(2, "其它出库单");
        prmDto.addMapValue(6, "自定义出库单");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMutexPrmCode("bsp160");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp160", "出库品质散料检验范围");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(1);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "生产出库单");
        prmDto.addMapValue(2, "其它出库单");
        prmDto.addMapValue(6, "自定义出库单");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMutexPrmCode("bsp159");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp161", "储位回流模式");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(32);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "回原储位");
        prmDto.addMapValue(2, "重新推荐储位");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp162 picks ro_type_code from wms_ro_type, filters on is_valid only, and passes 4105
        // with checkOrg "y". It is the only selector here that reads from a wms_ model.
        prmDto = new BsOrgPrmDto("bsp162", "发货单收料类型");
        prmDto.setOrgProductClass(7);
        prmDto.setPrmClass(31);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("wms_ro_type");
        prmDto.getRuleDto().setSelectorResultColumn("ro_type_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(4105L));
        prmDto.getRuleDto().setCheckModelCode("wms_ro_type");
        prmDto.getRuleDto().setCheckColumn("ro_type_code");
        prmDto.getRuleDto().setCheckOrg("y");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("当供应商管理模式为“采购单+送货单”时，支持先检后收，否则只允许先收后检。");
        this.add(prmDto);

        // bsp163 filters templates on label_temp_type 4 with check argument 4105, the same number
        // and argument as the rule entry bsp065.
        prmDto = new BsOrgPrmDto("bsp163", "物料生产批次打印模板");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_label_temp");
        prmDto.getRuleDto().setSelectorResultColumn("label_temp_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "label_temp_type", "eq", 4));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(4105L));
        prmDto.getRuleDto().setCheckModelCode("bs_label_temp");
        prmDto.getRuleDto().setCheckColumn("label_temp_code");
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("用于按批次管理的物料打印模板。");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp165", "异常单预解除");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(33);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "需要");
        prmDto.addMapValue(2, "可选");
        prmDto.addMapValue(3, "不需要");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp166 and bsp167 both allow 0 to 999999. They default to 3 and 30 respectively.
        prmDto = new BsOrgPrmDto("bsp166", "最大超时通知次数");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(33);
        prmDto.setControlType("int");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setNullable("y");
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999D);
        prmDto.setDefaultValue(3);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp167", "超时通知间隔时间（分钟）");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(33);
        prmDto.setControlType("int");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setNullable("y");
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999D);
        prmDto.setDefaultValue(30);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp168", "按净需求核算超退范围");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(1);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(2, "生产出库单");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // Three options with keys 1 to 3; the default is 1.
        prmDto = new BsOrgPrmDto("bsp172", "样本量取整方式");
        prmDto.setOrgProductClass(5);
        prmDto.setPrmClass(28);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "向上取整");
        prmDto.addMapValue(2, "向下取整");
        prmDto.addMapValue(3, "四舍五入");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("用于检验单送检数量为小数时的取整处理。");
        this.add(prmDto);

        // bsp173 and bsp174 mirror bsp129 and bsp130: one uses the equipment keys and the other
        // the tooling keys.
        prmDto = new BsOrgPrmDto("bsp173", "设备类内部校准需交易类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(4);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "贴片设备");
        prmDto.addMapValue(3, "印刷机");
        prmDto.addMapValue(4, "插件设备");
        prmDto.addMapValue(5, "烘烤箱");
        prmDto.addMapValue(6, "恒温恒湿箱");
        prmDto.addMapValue(7, "智能物流机器人");
        prmDto.addMapValue(9, "提升机");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp174", "工装类内部校准需交易类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(4);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(0, "普通分类");
        prmDto.addMapValue(1, "模治具");
        prmDto.addMapValue(2, "钢网");
        prmDto.addMapValue(3, "刮刀");
        prmDto.addMapValue(4, "刀具");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp175", "保养时间管控模式");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(9);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "不管控");
        prmDto.addMapValue(2, "严格管控保养总时长需大于等于保养项目标准用时总上限");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp176", "在库分拆采集LPN来源");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(10);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "LPN注册表");
        prmDto.addMapValue(2, "LPN注册表+外部标签");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp177", "物料指定人员管理范围");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(9);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "上架/位移");
        prmDto.addMapValue(2, "库内附属管理");
        prmDto.addMapValue(3, "出库/备料");
        prmDto.addMapValue(4, "退料");
        prmDto.addMapValue(5, "调拨");
        prmDto.addMapValue(6, "盘点");
        prmDto.addMapValue(7, "湿敏过程管理");
        prmDto.addMapValue(8, "锡膏胶水过程管理");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp178, bsp180, bsp185 and bsp192 use parameter class 0.
        prmDto = new BsOrgPrmDto("bsp178", "拆卸启用在库检验");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(0);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不启用");
        prmDto.addMapValue(1, "启用");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp179", "领料超发模式");
        prmDto.setOrgProductClass(2);
        prmDto.setPrmClass(3);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "允许超发");
        prmDto.addMapValue(1, "禁止超发");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp180", "产品工艺路线版本生成模式");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(0);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "自动生成");
        prmDto.addMapValue(2, "手动创建");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp181 and bsp182 repeat bsp013's rule selector exactly: label_type 1, check argument
        // 521 and checkOrg "n". Only the code, name and description differ.
        prmDto = new BsOrgPrmDto("bsp181", "转换后物料产品LPN生成编码规则");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_label_rule_hd");
        prmDto.getRuleDto().setSelectorResultColumn("label_rule_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "label_type", "eq", 1));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(521L));
        prmDto.getRuleDto().setCheckModelCode("bs_label_rule_hd");
        prmDto.getRuleDto().setCheckColumn("label_rule_code");
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("用于转换后物料产品LPN生成规则。");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp182", "转换后物料序列LPN生成编码规则");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_label_rule_hd");
        prmDto.getRuleDto().setSelectorResultColumn("label_rule_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "label_type", "eq", 1));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(521L));
        prmDto.getRuleDto().setCheckModelCode("bs_label_rule_hd");
        prmDto.getRuleDto().setCheckColumn("label_rule_code");
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("用于转换后物料原材料LPN生成规则。");
        this.add(prmDto);

        // bsp183 filters rules on label_type 10 and passes 262153 to checkTypeToStr.
        prmDto = new BsOrgPrmDto("bsp183", "盛具LPN生成编码规则");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_label_rule_hd");
        prmDto.getRuleDto().setSelectorResultColumn("label_rule_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "label_type", "eq", 10));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(262153L));
        prmDto.getRuleDto().setCheckModelCode("bs_label_rule_hd");
        prmDto.getRuleDto().setCheckColumn("label_rule_code");
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp184 filters templates on label_temp_type 10 and passes 131081 to checkTypeToStr.
        prmDto = new BsOrgPrmDto("bsp184", "盛具LPN打印模板");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSelectorCode("bs_label_temp");
        prmDto.getRuleDto().setSelectorResultColumn("label_temp_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "label_temp_type", "eq", 10));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(131081L));
        prmDto.getRuleDto().setCheckModelCode("bs_label_temp");
        prmDto.getRuleDto().setCheckColumn("label_temp_code");
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp185", "差缺模式");
        prmDto.setOrgProductClass(3);
        prmDto.setPrmClass(0);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不启用差缺");
        prmDto.addMapValue(1, "启用差缺");
        prmDto.setDefaultValue(0);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp186 filters templates on label_temp_type 9 and passes 262153, the same argument as
        // bsp183.
        prmDto = new BsOrgPrmDto("bsp186", "物料打印模板");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(22);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_label_temp");
        prmDto.getRuleDto().setSelectorResultColumn("label_temp_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(
                new ColumnCondition("and", "label_temp_type", "eq", 9));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(262153L));
        prmDto.getRuleDto().setCheckModelCode("bs_label_temp");
        prmDto.getRuleDto().setCheckColumn("label_temp_code");
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("用于按料号管理的物料。");
        this.add(prmDto);

        // A single-option listCombox, key 1, under product class 3 and parameter class 32.
        prmDto = new BsOrgPrmDto("bsp187", "启用在线仓储设备类型");
        prmDto.setOrgProductClass(3);
        prmDto.setPrmClass(32);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "料塔");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp188", "资产盘点平账显示模式");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(27);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "按EAM型号");
        prmDto.addMapValue(2, "按EAM资产明细");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp189 extends the equipment key set with 8 and 10, giving ten keys from 1 to 10.
        prmDto = new BsOrgPrmDto("bsp189", "设备类盘点需交易类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(4);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "贴片设备");
        prmDto.addMapValue(3, "印刷机");
        prmDto.addMapValue(4, "插件设备");
        prmDto.addMapValue(5, "烘烤箱");
        prmDto.addMapValue(6, "恒温恒湿箱");
        prmDto.addMapValue(7, "智能物流机器人");
        prmDto.addMapValue(8, "堆垛机");
        prmDto.addMapValue(9, "提升机");
        prmDto.addMapValue(10, "热处理炉");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // bsp190 extends the tooling key set with 5 to 8, giving nine keys from 0 to 8.
        prmDto = new BsOrgPrmDto("bsp190", "工装类盘点需交易类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(4);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(0, "普通分类");
        prmDto.addMapValue(1, "模治具");
        prmDto.addMapValue(2, "钢网");
        prmDto.addMapValue(3, "刮刀");
        prmDto.addMapValue(4, "刀具");
        prmDto.addMapValue(5, "钻针");
        prmDto.addMapValue(6, "锣刀");
        prmDto.addMapValue(7, "陪镀板");
        prmDto.addMapValue(8, "活化板");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp191", "备件类盘点需交易类型");
        prmDto.setOrgProductClass(4);
        prmDto.setPrmClass(4);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "普通分类");
        prmDto.addMapValue(2, "供料器");
        prmDto.setDefaultValue(null);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        prmDto = new BsOrgPrmDto("bsp192", "计量型样本默认生成控制图类型");
        prmDto.setOrgProductClass(1);
        prmDto.setPrmClass(0);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "均值极差图");
        prmDto.addMapValue(2, "均值标准差图");
        prmDto.addMapValue(3, "中位数极差图");
        prmDto.addMapValue(4, "单值移动极差图");
        // This listCombox default is the plain int 1, whereas bsp087 and bsp088 build theirs with
        // CoreUtils.getCommaStr.
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

        // pcbp0001 is the one code here without the bsp prefix. It uses product class 9 and
        // parameter class 42, and it is the last entry passed to add.
        prmDto = new BsOrgPrmDto("pcbp0001", "原材料接收模式");
        prmDto.setOrgProductClass(9);
        prmDto.setPrmClass(42);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "允许从线边仓接收");
        prmDto.addMapValue(2, "禁止接收");
        prmDto.setDefaultValue(1);
        prmDto.setPrmDesc("");
        this.add(prmDto);

    }
}
