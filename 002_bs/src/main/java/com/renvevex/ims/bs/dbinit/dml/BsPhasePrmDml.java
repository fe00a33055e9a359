/*
 * Builds a fixed catalogue of parameter definitions while the object is constructed, handing each
 * one to the inherited add method in the order written. Each block creates a BsPhasePrmDto from a
 * code and a display label, then sets a numeric class, a comma-separated productClass list, an
 * optional description, a control type and a default before add is called. Choice controls
 * (combox, listCombox) get their options as key/label pairs through addMapValue. Numeric controls
 * (int, number) get bounds in a PrmRuleDto, and selector controls use the same rule object for a
 * picker model, result column, filter conditions and a check model. A few pairs of entries name
 * each other through setMutexPrmCode, and the only state shared between blocks is the reused local
 * variable.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.bs.util.BaseBsPhasePrmDml;
import com.renvevex.ims.bs.util.BsPhasePrmDto;
import com.renvevex.ims.bs.util.PrmRuleDto;
import com.renvevex.ims.fa.core.dao.query.ColumnCondition;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreUtils;

/**
 * Carries the DbMetaData annotation and extends BaseBsPhasePrmDml; it declares no fields or
 * methods of its own, so the constructor is the whole class and every definition is passed to the
 * inherited add rather than kept here.
 */
@DbMetaData
public class BsPhasePrmDml extends BaseBsPhasePrmDml {

    /**
     * All work happens at construction. A new parameter is added by writing one more block here
     * that creates a BsPhasePrmDto, configures it and ends in add(prmDto), and its code should not
     * repeat one already used in this list.
     */
    public BsPhasePrmDml() {
        // One variable is reused for the whole list. Each block starts by assigning a fresh
        // BsPhasePrmDto, so settings from the previous entry cannot carry over, provided a new
        // block begins with the constructor call and not with a setter.
        BsPhasePrmDto prmDto = null;

        // The only code here with the bsp prefix. It is a yes/no choice where key 0 is 是 (yes) and
        // key 1 is 否 (no), so the default 0 means yes; mesp0007 uses the opposite key order for
        // its yes/no pair.
        prmDto = new BsPhasePrmDto("bsp0001", "指定物料需求");
        prmDto.setPrmClass(1);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "是");
        prmDto.addMapValue(1, "否");
        // A null rule object means this entry has no numeric bounds and no selector; its options
        // come only from the two map values above.
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // The key pair 1 = 工单 (work order) and 2 = 生产出库单 (production issue order) recurs in many
        // listCombox entries below, so a key number keeps the same label across those entries and
        // should stay aligned if one is changed.
        prmDto = new BsPhasePrmDto("wmsp0001", "散料优先出库范围");
        prmDto.setPrmClass(2);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "工单");
        prmDto.addMapValue(2, "生产出库单");
        prmDto.setRuleDto(null);
        // Unlike the combox entries, most listCombox entries take a null default, leaving no
        // option preselected.
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Three-way choice with keys 0 不管控 (no control), 1 严格管控 (strict control) and 2 优先使用 (use
        // first); the default 0 selects no control.
        prmDto = new BsPhasePrmDto("wmsp0002", "保税物料发料模式");
        prmDto.setPrmClass(2);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "严格管控");
        prmDto.addMapValue(2, "优先使用");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Whole-number parameter bounded by a new PrmRuleDto from 0 to 9999999, the largest
        // seven-digit value. Unlike the number entries further down, no size or precision is set
        // for int entries.
        prmDto = new BsPhasePrmDto("wmsp0003", "工单允许超发LPN个数");
        prmDto.setPrmClass(3);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("int");
        // The rule object is attached first because the following getRuleDto() calls configure it;
        // placing them before this line would leave those calls with nothing to configure.
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(9999999D);
        // Default 0 sits at the lower bound of the 0..9999999 range set just above.
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Same bounds and default as wmsp0003, kept as a separate code for the production issue
        // order case named in the label.
        prmDto = new BsPhasePrmDto("wmsp0004", "生产出库单允许超发LPN个数");
        prmDto.setPrmClass(3);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("int");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(9999999D);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // First of three parallel entries (wmsp0007, wmsp0008, wmsp0009) for A, B and C material
        // over-issue scope; they differ only in code and label, so a change to one option set
        // would normally be repeated in the other two.
        prmDto = new BsPhasePrmDto("wmsp0007", "A材允许超发范围");
        prmDto.setPrmClass(3);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "工单");
        prmDto.addMapValue(2, "生产出库单");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(null);
        add(prmDto);

        // B material counterpart of wmsp0007 with the identical 1/2 option map and null default.
        prmDto = new BsPhasePrmDto("wmsp0008", "B材允许超发范围");
        prmDto.setPrmClass(3);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "工单");
        prmDto.addMapValue(2, "生产出库单");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(null);
        add(prmDto);

        // C material counterpart, completing the A/B/C trio with the same options.
        prmDto = new BsPhasePrmDto("wmsp0009", "C材允许超发范围");
        prmDto.setPrmClass(3);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "工单");
        prmDto.addMapValue(2, "生产出库单");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Substitute-material "no over-issue" scope, linked as mutually exclusive with wmsp0011
        // through the rule object below.
        prmDto = new BsPhasePrmDto("wmsp0010", "主替料不允许超发范围");
        prmDto.setPrmClass(3);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "工单");
        prmDto.addMapValue(2, "生产出库单");
        // Here the rule object carries no bounds, only the code of the entry this one excludes.
        prmDto.setRuleDto(new PrmRuleDto());
        // Names wmsp0011, and wmsp0011 names this code back; both sides of the pair must be
        // updated together if either code is renamed.
        prmDto.getRuleDto().setMutexPrmCode("wmsp0011");
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Partner of wmsp0010 in the mutually exclusive pair, covering over-issue after demand is
        // met.
        prmDto = new BsPhasePrmDto("wmsp0011", "主替料保证需求后超发范围");
        prmDto.setPrmClass(3);
        // This productClass list leaves out 4, which its partner wmsp0010 includes, so the two
        // entries of the pair are declared for different sets of product class values.
        prmDto.setProductClass("1,2,3,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "工单");
        prmDto.addMapValue(2, "生产出库单");
        prmDto.setRuleDto(new PrmRuleDto());
        // Back-reference to wmsp0010, closing the pair.
        prmDto.getRuleDto().setMutexPrmCode("wmsp0010");
        prmDto.setDefaultValue(null);
        add(prmDto);

        // wmsp0012 and wmsp0013 are the only entries with prmClass 4, and they exclude each other
        // through their rule objects.
        prmDto = new BsPhasePrmDto("wmsp0012", "虚拟库范围");
        prmDto.setPrmClass(4);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "工单");
        prmDto.addMapValue(2, "生产出库单");
        prmDto.setRuleDto(new PrmRuleDto());
        // Points to wmsp0013, which points back here at its own mutex line.
        prmDto.getRuleDto().setMutexPrmCode("wmsp0013");
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Partner of wmsp0012; its label is the general 超发范围 (over-issue scope).
        prmDto = new BsPhasePrmDto("wmsp0013", "超发范围");
        prmDto.setPrmClass(4);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "工单");
        prmDto.addMapValue(2, "生产出库单");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMutexPrmCode("wmsp0012");
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Decimal parameter in minutes; the rule sets size 8 and precision 2, which leaves 8 − 2 =
        // 6 integer digits and explains the maximum of 999999.99.
        prmDto = new BsPhasePrmDto("wmsp0014", "首套备料生产时间（分钟）");
        prmDto.setPrmClass(2);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc("计算最低需求数量，管控备料时是否要跳入到下一个位置/工序备料。");
        prmDto.setControlType("number");
        prmDto.addMapValue(1, "工单");
        prmDto.addMapValue(2, "生产出库单");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        // Largest value that fits six integer digits and two decimals, matching size 8 and
        // precision 2 two lines below.
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        // Default 30 minutes, inside the 0..999999.99 range.
        prmDto.setDefaultValue(30);
        add(prmDto);

        // Low-stock warning time in minutes; by its description a warning is raised when remaining
        // production time drops below this value, with a default of 30.
        prmDto = new BsPhasePrmDto("wmsp0015", "备料预警时间（分钟）");
        prmDto.setPrmClass(5);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc("剩余可生产时间小于参数值时产生低位预警。");
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(30);
        add(prmDto);

        // Declared for productClass 2 only; key 1 位置用量 counts usage per position and key 2 物料用量
        // usage per material, and the default 1 picks per-position.
        prmDto = new BsPhasePrmDto("wmsp0016", "可贴片时间统计方式");
        prmDto.setPrmClass(5);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "位置用量");
        prmDto.addMapValue(2, "物料用量");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Whether throw-away quantity counts toward the low-stock warning; by the description it
        // only takes effect when the material allows over-issue. Default 0 is 不包含 (excluded).
        prmDto = new BsPhasePrmDto("wmsp0017", "低位预警包含抛料数");
        prmDto.setPrmClass(5);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc("当物料允许超发时才生效。");
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不包含");
        prmDto.addMapValue(1, "包含");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Shared-material warning time, using the same size 8, precision 2 decimal rule and
        // default 30 as wmsp0015.
        prmDto = new BsPhasePrmDto("wmsp0018", "共用物料预警时间（分钟）");
        prmDto.setPrmClass(5);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(30);
        add(prmDto);

        // Whole-number minimum splice quantity for shared material, productClass 2 only; default
        // 200 lies within 0..9999999.
        prmDto = new BsPhasePrmDto("wmsp0019", "共用物料最小接料数");
        prmDto.setPrmClass(5);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("int");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(9999999D);
        prmDto.setDefaultValue(200);
        add(prmDto);

        // Batch preparation time in hours rather than minutes; same decimal bounds as the minute
        // entries, default 4.
        prmDto = new BsPhasePrmDto("wmsp0020", "工单批量备料生产时间（小时）");
        prmDto.setPrmClass(5);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc("低位预警需要一次性备多少物料，管控备料时是否要跳入到下一个位置/工序备料。");
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(4);
        add(prmDto);

        // Three merge modes for whole-order preparation. Key 2 (material only) sits between two
        // material+position variants, and wmsp0040 reuses keys 1 and 3 for the same two variants.
        prmDto = new BsPhasePrmDto("wmsp0021", "整工单备料合并模式");
        prmDto.setPrmClass(2);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "物料+位置(物料总需求备够时不显示位置)");
        prmDto.addMapValue(2, "物料");
        prmDto.addMapValue(3, "物料+位置(位置总需求备够时不显示位置)");
        prmDto.setRuleDto(null);
        // Default 1 is material+position where positions are hidden once total material demand is
        // met.
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Lead time in hours before a work order's planned start at which the warehouse is
        // prompted to prepare, default 8.
        prmDto = new BsPhasePrmDto("wmsp0022", "提前备料时间（小时）");
        prmDto.setPrmClass(5);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc("仓库低位预警看板依据工单计划开始时间提前多久给仓库人员提前备料。");
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(8);
        add(prmDto);

        // Picking-confirmation scope; by its description picking only records the handover.
        // Mutually exclusive with wmsp0026.
        prmDto = new BsPhasePrmDto("wmsp0025", "领料确认范围");
        prmDto.setPrmClass(6);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc("领料时只记交接动作，不与第三方交易（因为在领料前已交易）。");
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "工单");
        prmDto.addMapValue(2, "生产出库单");
        prmDto.setRuleDto(new PrmRuleDto());
        // Points to wmsp0026, which points back here.
        prmDto.getRuleDto().setMutexPrmCode("wmsp0026");
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Picking-transaction scope, the partner of wmsp0025; by its description picking both
        // records the handover and transacts with a third party.
        prmDto = new BsPhasePrmDto("wmsp0026", "领料交易范围");
        prmDto.setPrmClass(6);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc("领料时既记交接动作，又同时与第三方交易。");
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "工单");
        prmDto.addMapValue(2, "生产出库单");
        prmDto.setRuleDto(new PrmRuleDto());
        // Back-reference to wmsp0025, closing the pair.
        prmDto.getRuleDto().setMutexPrmCode("wmsp0025");
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Only entry with prmClass 7. This block calls setProductClass before setPrmClass, the
        // reverse of its neighbours.
        prmDto = new BsPhasePrmDto("wmsp0027", "生产补料管控模式");
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmClass(7);
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "有产出后才可补料");
        prmDto.addMapValue(2, "物料需求备够后才可补料");
        prmDto.setRuleDto(null);
        // Default 2 selects 物料需求备够后才可补料 (replenish only after material demand is fully prepared).
        prmDto.setDefaultValue(2);
        add(prmDto);

        // Full outbound quality inspection scope over four document types, keys 1 to 4; mutually
        // exclusive with wmsp0036, which is defined much further down.
        prmDto = new BsPhasePrmDto("wmsp0029", "出库品质全检范围");
        prmDto.setPrmClass(9);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "工单");
        prmDto.addMapValue(2, "生产出库单");
        prmDto.addMapValue(3, "生产补料单");
        prmDto.addMapValue(4, "维修领料单");
        prmDto.setRuleDto(new PrmRuleDto());
        // Pairs with wmsp0036, whose rule names this code back.
        prmDto.getRuleDto().setMutexPrmCode("wmsp0036");
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Return handover scope with the usual 1/2 work order / production issue order keys and no
        // rule.
        prmDto = new BsPhasePrmDto("wmsp0030", "退料交接范围");
        prmDto.setPrmClass(9);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "工单");
        prmDto.addMapValue(2, "生产出库单");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Return inspection scope, same keys and null default as wmsp0030.
        prmDto = new BsPhasePrmDto("wmsp0031", "退料检验范围");
        prmDto.setPrmClass(9);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "工单");
        prmDto.addMapValue(2, "生产出库单");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Over-issue checked against net demand, in the over-issue group sharing prmClass 3.
        prmDto = new BsPhasePrmDto("wmsp0032", "按净需求核算超发范围");
        prmDto.setPrmClass(3);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "工单");
        prmDto.addMapValue(2, "生产出库单");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Over-return counterpart of wmsp0032, also prmClass 3.
        prmDto = new BsPhasePrmDto("wmsp0034", "按净需求核算超退范围");
        prmDto.setPrmClass(3);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "工单");
        prmDto.addMapValue(2, "生产出库单");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Here keys 1 and 2 mean 出库 (issue) and 领料 (picking), not work order and production issue
        // order, so a key value only makes sense together with its parameter code.
        prmDto = new BsPhasePrmDto("wmsp0035", "湿敏元器件出库自动拆封范围");
        prmDto.setPrmClass(6);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "出库");
        prmDto.addMapValue(2, "领料");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Loose-material outbound quality inspection scope, same four keys as wmsp0029.
        prmDto = new BsPhasePrmDto("wmsp0036", "出库品质散料检验范围");
        prmDto.setPrmClass(9);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "工单");
        prmDto.addMapValue(2, "生产出库单");
        prmDto.addMapValue(3, "生产补料单");
        prmDto.addMapValue(4, "维修领料单");
        prmDto.setRuleDto(new PrmRuleDto());
        // Back-reference to wmsp0029, completing the pair defined about seventy lines earlier.
        prmDto.getRuleDto().setMutexPrmCode("wmsp0029");
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Return-allowed scope; it is a listCombox given an integer default of 1 (work order)
        // instead of null.
        prmDto = new BsPhasePrmDto("wmsp0037", "允许退料范围");
        prmDto.setPrmClass(10);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "工单");
        prmDto.addMapValue(2, "生产出库单");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // productClass "1,2,4,3,5" holds the same five values as "1,2,3,4,5" in a different order.
        prmDto = new BsPhasePrmDto("wmsp0038", "物料已用毕不允许退料范围");
        prmDto.setPrmClass(10);
        prmDto.setProductClass("1,2,4,3,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "工单");
        prmDto.addMapValue(2, "生产出库单");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Non-merged preparation mode offering only keys 1 and 3, matching the numbering of the
        // two material+position variants in wmsp0021 so the same key means the same mode in both
        // entries.
        prmDto = new BsPhasePrmDto("wmsp0040", "整工单非合并备料模式");
        prmDto.setPrmClass(2);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "物料+位置（物料总需求备够时不显示位置）");
        prmDto.addMapValue(3, "物料+位置（位置总需求备够时不显示位置）");
        prmDto.setRuleDto(null);
        // Default 1 hides positions once total material demand is met, as in wmsp0021.
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Work order production states for repair picking, keys 1 to 4; the listCombox default 1
        // is 完工 (finished).
        prmDto = new BsPhasePrmDto("wmsp0041", "维修领料工单生产状态");
        prmDto.setPrmClass(1);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "完工");
        prmDto.addMapValue(2, "在产/清尾-量产类");
        prmDto.addMapValue(3, "在产/清尾-内部返工类");
        prmDto.addMapValue(4, "在产/清尾-客退返工类");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Declared for productClass 3 only; the description limits it to LPN-managed material
        // split during issue. Default 2 requires the split parts to carry LPN labels.
        prmDto = new BsPhasePrmDto("wmsp0042", "出库标签管控模式");
        prmDto.setPrmClass(1);
        prmDto.setProductClass("3");
        prmDto.setPrmDesc("以LPN管理的物料在出库需分拆时对于分拆后的标签管控模式。");
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "允许无LPN标签");
        prmDto.addMapValue(2, "以LPN管理的物料必有LPN标签");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(2);
        add(prmDto);

        // Single option, key 1 上料 (loading); with a null default nothing is selected initially.
        prmDto = new BsPhasePrmDto("mesp0001", "湿敏元器件自动拆封范围");
        prmDto.setPrmClass(11);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "上料");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Loading inspection scope with keys 1 散料 (loose), 2 全部 (all) and 3 指定物料 (specified
        // material).
        prmDto = new BsPhasePrmDto("mesp0002", "上料检验范围");
        prmDto.setPrmClass(9);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "散料");
        prmDto.addMapValue(2, "全部");
        prmDto.addMapValue(3, "指定物料");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Loose-material splice mode with keys 0 不管控 and 1 优先使用; default 0 is no control.
        prmDto = new BsPhasePrmDto("mesp0003", "散料接料模式");
        prmDto.setPrmClass(11);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "优先使用");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Minimum splice quantity for productClass 2, same bounds and default 200 as wmsp0019.
        prmDto = new BsPhasePrmDto("mesp0004", "最小接料数");
        prmDto.setPrmClass(11);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("int");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(9999999D);
        prmDto.setDefaultValue(200);
        add(prmDto);

        // Splice warning time in minutes. The description gives remaining quantity / position
        // usage / capacity, so 1000 remaining at 2 per unit and 100 units a minute gives 1000 / 2
        // / 100 = 5, equal to the default here.
        prmDto = new BsPhasePrmDto("mesp0005", "接料预警时间（分钟）");
        prmDto.setPrmClass(11);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc("位置上料剩余数量/位置用量/产能。");
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(5);
        add(prmDto);

        // First of several entries with prmClass 0. Key 2 allows splitting an already loaded LPN
        // and reloads the old LPN automatically; the default 1 forbids splitting.
        prmDto = new BsPhasePrmDto("mesp0006", "已上料LPN在线分拆模式");
        prmDto.setPrmClass(0);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "不允许分拆");
        prmDto.addMapValue(2, "允许分拆，且分拆后旧LPN自动上料");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Yes/no choice ordered 0 否 (no), 1 是 (yes), the reverse of bsp0001; the default 0 here
        // means no.
        prmDto = new BsPhasePrmDto("mesp0007", "在线LPN分拆后新LPN需检验");
        prmDto.setPrmClass(9);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "否");
        prmDto.addMapValue(1, "是");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Online LPN merge control; default 1 only allows merging at the same position.
        prmDto = new BsPhasePrmDto("mesp0008", "在线LPN合并管控模式");
        prmDto.setPrmClass(9);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "相同位置才允许合并");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Three levels for deleting material during slot-table adjustment: 0 no control, 1 warn
        // about loaded material, 2 forbid deleting loaded material. Default 0.
        prmDto = new BsPhasePrmDto("mesp0009", "排位表微调删除物料管控方式");
        prmDto.setPrmClass(0);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "提示已上料的物料");
        prmDto.addMapValue(2, "不允许删除已上料的物料");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Selector parameter. The user picks a value from model bs_wp, the wp_code column is
        // stored, and the three conditions below narrow the candidate rows; the check settings
        // further down name the model and column the stored value is verified against.
        prmDto = new BsPhasePrmDto("mesp0010", "非采集扣数工序编码");
        prmDto.setPrmClass(12);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc("SMT、AI工序扣数使用，用于SMT段单轨正反面标签生成过站顺序表。");
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        // Nullable "y" lets this parameter be left empty, consistent with its null default.
        prmDto.getRuleDto().setNullable("y");
        // Size comes from ColumnDescDef.CODE instead of a literal, so the stored value follows the
        // length of the shared code column definition.
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_wp");
        prmDto.getRuleDto().setSelectorResultColumn("wp_code");
        // A new ConditionGroup must be set before the add calls below, which go through
        // getSelectorConditionGroup().
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        // Joined with "and", the three conditions restrict candidates to rows with is_valid = y,
        // is_clct_wp = n and phase_type = 2.
        prmDto.getRuleDto().getSelectorConditionGroup().add(new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(new ColumnCondition("and", "is_clct_wp", "eq", "n"));
        prmDto.getRuleDto().getSelectorConditionGroup()
                .add(new ColumnCondition("and", "phase_type", "eq", Integer.valueOf(2)));
        // The check type comes from CoreUtils.checkTypeToStr applied to a long; mesp0079 passes
        // the same 533001L, so the two entries share one check type.
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(533001L));
        prmDto.getRuleDto().setCheckModelCode("bs_wp");
        prmDto.getRuleDto().setCheckColumn("wp_code");
        // Both org and phase checks are switched on with "y"; mesp0081 and mesp0088 set only
        // checkOrg, and mesp0082 sets checkOrg to "n".
        prmDto.getRuleDto().setCheckOrg("y");
        prmDto.getRuleDto().setCheckPhase("y");
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Source of substitute material during slot-table adjustment: 0 产品BOM表 (product BOM), 1
        // 物料基础表 (material master). Default 0.
        prmDto = new BsPhasePrmDto("mesp0011", "排位表微调替代料来源类型");
        prmDto.setPrmClass(0);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "产品BOM表");
        prmDto.addMapValue(1, "物料基础表");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Start of the prmClass 13 group, all declared for productClass 2. Program material codes
        // versus work order BOM: 1 strict match, 2 no control, default 1.
        prmDto = new BsPhasePrmDto("mesp0012", "程序物料编码与工单BOM校验模式");
        prmDto.setPrmClass(13);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "严格匹配");
        prmDto.addMapValue(2, "不管控");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Handling of material with no demand: 1 blocks it, 2 lets it through provided a no-demand
        // material table is maintained. Default 1.
        prmDto = new BsPhasePrmDto("mesp0013", "无需求物料校验模式");
        prmDto.setPrmClass(13);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "禁止通过");
        prmDto.addMapValue(2, "允许通过（需维护无需求物料表）");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Substitute material source for checking: 1 work order BOM only, 2 work order BOM plus
        // the program substitute table. Default 1.
        prmDto = new BsPhasePrmDto("mesp0014", "替代料校验模式");
        prmDto.setPrmClass(13);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "来源于工单BOM表");
        prmDto.addMapValue(2, "来源于工单BOM表+程序替代料维护表");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Five entries from here to mesp0019 share the scale 0 不管控, 1 提示 (warn), 2 严格管控 (strict),
        // each with default 2.
        prmDto = new BsPhasePrmDto("mesp0015", "点位（同物料多位置）数量校验模式");
        prmDto.setPrmClass(13);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "提示");
        prmDto.addMapValue(2, "严格管控");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(2);
        add(prmDto);

        // Same three-level scale for a material repeated at the same position.
        prmDto = new BsPhasePrmDto("mesp0016", "点位（同物料同位置）数量校验模式");
        prmDto.setPrmClass(13);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "提示");
        prmDto.addMapValue(2, "严格管控");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(2);
        add(prmDto);

        // Same scale, applied when a BOM point is not defined in the program.
        prmDto = new BsPhasePrmDto("mesp0017", "工单BOM的点位在程序中未定义时校验模式");
        prmDto.setPrmClass(13);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "提示");
        prmDto.addMapValue(2, "严格管控");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(2);
        add(prmDto);

        // Same scale, applied when one point exists on different machines.
        prmDto = new BsPhasePrmDto("mesp0018", "同一点位在不同设备上存在时校验模式");
        prmDto.setPrmClass(13);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "提示");
        prmDto.addMapValue(2, "严格管控");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(2);
        add(prmDto);

        // Last of the five strict-by-default checks, for panelization.
        prmDto = new BsPhasePrmDto("mesp0019", "拼板校验模式");
        prmDto.setPrmClass(13);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "提示");
        prmDto.addMapValue(2, "严格管控");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(2);
        add(prmDto);

        // Hand-placed material handling: 0 assigns positions automatically, 1 manually. Default 0.
        prmDto = new BsPhasePrmDto("mesp0020", "手贴物料处理方式");
        prmDto.setPrmClass(13);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "自动分配位置");
        prmDto.addMapValue(1, "手动分配位置");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // prmClass 14 group for production start; first-set material not fully prepared, on the
        // 0/1/2 scale with default 0 (no control).
        prmDto = new BsPhasePrmDto("mesp0022", "投产时首套料未备完管控方式");
        prmDto.setPrmClass(14);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "提示");
        prmDto.addMapValue(2, "严格管控");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Shared-material count check at production start, same scale and default as mesp0022.
        prmDto = new BsPhasePrmDto("mesp0023", "投产时共用料清点管控方式");
        prmDto.setPrmClass(14);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "提示");
        prmDto.addMapValue(2, "严格管控");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // prmClass 16 group for stencils, productClass 2; default 1 distinguishes top and bottom
        // sides.
        prmDto = new BsPhasePrmDto("mesp0026", "钢网板面校验模式");
        prmDto.setPrmClass(16);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "区分正反面");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Stencil matching: 1 by product, 2 by PCB, 3 product first then PCB. Default 1.
        prmDto = new BsPhasePrmDto("mesp0027", "钢网核对模式");
        prmDto.setPrmClass(16);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "产品");
        prmDto.addMapValue(2, "PCB");
        prmDto.addMapValue(3, "优先产品再PCB");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // prmClass 17 group for solder paste and glue, productClass "1,2,4"; default 1 forbids
        // sharing across lines.
        prmDto = new BsPhasePrmDto("mesp0028", "锡膏/胶水产线互用模式");
        prmDto.setPrmClass(17);
        prmDto.setProductClass("1,2,4");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "禁止互用");
        prmDto.addMapValue(2, "不管控");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Lead time in minutes for paste/glue check exceptions; decimal bounds 0..999999.99 with
        // default 1.
        prmDto = new BsPhasePrmDto("mesp0029", "锡膏/胶水校验异常产生前置时间（分钟）");
        prmDto.setPrmClass(17);
        prmDto.setProductClass("1,2,4");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Default 1 requires the loading quantity to be stated during the paste/glue check.
        prmDto = new BsPhasePrmDto("mesp0030", "锡膏/胶水校验数量管控模式");
        prmDto.setPrmClass(17);
        prmDto.setProductClass("1,2,4");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "校验时需明确上料数量");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Start of a long prmClass 15 group. Similarity threshold for continued production; by its
        // description, material+position similarity below this value disables automatic loading.
        // Default 95.
        prmDto = new BsPhasePrmDto("mesp0031", "续产相似度下限值（%）");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc("物料+位置相似度低于该值时，不允许使用自动上料功能。");
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(95);
        add(prmDto);

        // Whole-number batch ceiling; by its description a work order planned above it cannot use
        // automatic loading. Default 500.
        prmDto = new BsPhasePrmDto("mesp0032", "续产工单批量上限值");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc("当工单计划数量大于该值时，不允许使用自动上料功能。");
        prmDto.setControlType("int");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(9999999D);
        prmDto.setDefaultValue(500);
        add(prmDto);

        // By its description this only applies when bsp0001 (指定物料需求, specified material demand) is
        // 是 (yes); default 0 is no control.
        prmDto = new BsPhasePrmDto("mesp0033", "智能转产主替料处理模式");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc("对于指定物料需求为“是”时生效。");
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "不转入新工单");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Which items must be counted when recalculated remaining quantity goes negative: 0 every
        // item under the main material code, 1 only the
        // material+process+station+machine+zone+position combinations that are negative. Default
        // 0.
        prmDto = new BsPhasePrmDto("mesp0034", "转产剩余数量为负数时清点标识维度");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc("重新计算主料剩余数量为负数时生效。");
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "主料编码内所有物料均需清点");
        prmDto.addMapValue(1, "主料编码+工序+工位+设备+分区+位置有负数时均需清点");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Counting rule for unloaded LPNs, keys 0 to 2, where 2 skips counting; default 0 counts
        // all LPNs when used quantity falls short of demand.
        prmDto = new BsPhasePrmDto("mesp0035", "未上料LPN清点规则");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "物料组已使用数量不满足生产需求时，所有LPN都需要清点");
        prmDto.addMapValue(1, "物料组已上料数量不满足生产需求时，所有LPN都需要清点");
        prmDto.addMapValue(2, "不需要清点");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Pre-conversion limit for shared material; the description makes 0 mean no control, which
        // the minimum of 0 permits. Default 5.
        prmDto = new BsPhasePrmDto("mesp0036", "共用料最大预转产次数");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc("当值为0时，不管控");
        prmDto.setControlType("int");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(9999999D);
        prmDto.setDefaultValue(5);
        add(prmDto);

        // Control after first-set preparation, 0 no control, 1 warn, 2 refuse transfer; by its
        // description it only applies when the target work order is not a merged one.
        prmDto = new BsPhasePrmDto("mesp0037", "工单首套备料完成之后预转产的管控模式");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc("目的工单非合并工单时生效。");
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "提示");
        prmDto.addMapValue(2, "不允许转入");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // First of three parallel A/B/C entries for recalculating remaining quantity: 0 no
        // recalculation, 1 by standard demand, 2 by standard demand plus throw-away. Default 0.
        prmDto = new BsPhasePrmDto("mesp0038", "A材重新计算剩余数方式");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不计算");
        prmDto.addMapValue(1, "按标准需求计算");
        prmDto.addMapValue(2, "按标准需求+抛料计算");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // B material counterpart of mesp0038 with identical options.
        prmDto = new BsPhasePrmDto("mesp0039", "B材重新计算剩余数方式");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不计算");
        prmDto.addMapValue(1, "按标准需求计算");
        prmDto.addMapValue(2, "按标准需求+抛料计算");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // C material counterpart completing the trio.
        prmDto = new BsPhasePrmDto("mesp0040", "C材重新计算剩余数方式");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不计算");
        prmDto.addMapValue(1, "按标准需求计算");
        prmDto.addMapValue(2, "按标准需求+抛料计算");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Per-mille (‰) changeover loss rate for A material, decimal 0..999999.99, default 0; B
        // and C follow with the same rule.
        prmDto = new BsPhasePrmDto("mesp0041", "A材转产下料损耗率（‰）");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // B material loss rate, same rule and default as mesp0041.
        prmDto = new BsPhasePrmDto("mesp0042", "B材转产下料损耗率（‰）");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // C material loss rate, same rule and default.
        prmDto = new BsPhasePrmDto("mesp0043", "C材转产下料损耗率（‰）");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Key 0 writes the cumulative production count to the queue on completion and key 1 does
        // not; the default 0 writes it.
        prmDto = new BsPhasePrmDto("mesp0044", "工单完工时写入队列模式");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "写入累计生产数");
        prmDto.addMapValue(1, "不写入");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Not-fully-issued material: 0 no control, 1 warn, 2 block conversion. Default 0.
        prmDto = new BsPhasePrmDto("mesp0045", "未发齐物料管控模式");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "提示");
        prmDto.addMapValue(2, "不允许转产");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Yes/no with 0 否 first; default 0 does not allow online counting of PCB material.
        prmDto = new BsPhasePrmDto("mesp0046", "允许PCB物料在线清点剩余数量");
        prmDto.setPrmClass(0);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "否");
        prmDto.addMapValue(1, "是");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Whole-multiple decimal: size 3 with precision 0 leaves three integer digits and no
        // decimals, hence the maximum 999.0; default 1.
        prmDto = new BsPhasePrmDto("mesp0047", "最大在线清点倍数");
        prmDto.setPrmClass(0);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999.0);
        prmDto.getRuleDto().setSize(3);
        prmDto.getRuleDto().setPrecision(0);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // prmClass 20; keys 0 是 (yes) and 1 否 (no), so the default 0 blocks closing a work order
        // while label processes are unfinished.
        prmDto = new BsPhasePrmDto("mesp0048", "标签工艺未完工不允许工单关单");
        prmDto.setPrmClass(20);
        prmDto.setProductClass("1,2,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "是");
        prmDto.addMapValue(1, "否");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Only entry with prmClass 18: trace by work order slot table (0, default) or by actual
        // loaded data (1).
        prmDto = new BsPhasePrmDto("mesp0049", "物料追溯方式");
        prmDto.setPrmClass(18);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "按工单排位表");
        prmDto.addMapValue(1, "按已上料的数据");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Start of the prmClass 19 group for timing and alarm thresholds, most using the decimal
        // 0..999999.99 rule; this lead time defaults to 1 minute.
        prmDto = new BsPhasePrmDto("mesp0050", "逐一核对异常产生前置时间（分钟）");
        prmDto.setPrmClass(19);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Delay before a not-loaded exception; default 0 minutes.
        prmDto = new BsPhasePrmDto("mesp0051", "未上料异常滞后时间（分钟）");
        prmDto.setPrmClass(19);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Whether an over-production exception fires again after being handled; default 0 does
        // not.
        prmDto = new BsPhasePrmDto("mesp0052", "超产异常处理后再次触发模式");
        prmDto.setPrmClass(19);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不触发");
        prmDto.addMapValue(1, "触发");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Minutes without machine communication before an exception; default 5.
        prmDto = new BsPhasePrmDto("mesp0053", "设备通讯异常分钟数（分钟）");
        prmDto.setPrmClass(19);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(5);
        add(prmDto);

        // Paste, glue and stencil check lead times follow as three entries with the same rule and
        // default 0.
        prmDto = new BsPhasePrmDto("mesp0054", "锡膏校验异常产生前置时间（分钟）");
        prmDto.setPrmClass(19);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Glue counterpart of mesp0054.
        prmDto = new BsPhasePrmDto("mesp0055", "胶水校验异常产生前置时间（分钟）");
        prmDto.setPrmClass(19);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Stencil counterpart, last of the three lead-time entries.
        prmDto = new BsPhasePrmDto("mesp0056", "钢网校验异常产生前置时间（分钟）");
        prmDto.setPrmClass(19);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Per-mille throw-away warning line for A material, first of an A/B/C trio with default 0.
        prmDto = new BsPhasePrmDto("mesp0057", "A材抛料预警线（‰）");
        prmDto.setPrmClass(19);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // B material warning line, same rule.
        prmDto = new BsPhasePrmDto("mesp0058", "B材抛料预警线（‰）");
        prmDto.setPrmClass(19);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // C material warning line, same rule.
        prmDto = new BsPhasePrmDto("mesp0059", "C材抛料预警线（‰）");
        prmDto.setPrmClass(19);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Whole-number throw-away count for A material, first of another A/B/C trio using the int
        // bounds 0..9999999.
        prmDto = new BsPhasePrmDto("mesp0060", "A材抛料颗数");
        prmDto.setPrmClass(19);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("int");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(9999999D);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // B material count, same bounds.
        prmDto = new BsPhasePrmDto("mesp0061", "B材抛料颗数");
        prmDto.setPrmClass(19);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("int");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(9999999D);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // C material count, same bounds.
        prmDto = new BsPhasePrmDto("mesp0062", "C材抛料颗数");
        prmDto.setPrmClass(19);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("int");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(9999999D);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Throw-away exception check frequency in minutes, productClass 2 only, default 5.
        prmDto = new BsPhasePrmDto("mesp0063", "抛料异常检查频率（分钟）");
        prmDto.setPrmClass(19);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(5);
        add(prmDto);

        // First-pass yield check frequency, default 5, for productClass "1,2,4,5".
        prmDto = new BsPhasePrmDto("mesp0064", "直通率检查频率（分钟）");
        prmDto.setPrmClass(19);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(5);
        add(prmDto);

        // Defect-rate check frequency, same rule and default as mesp0064.
        prmDto = new BsPhasePrmDto("mesp0065", "不良率检查频率（分钟）");
        prmDto.setPrmClass(19);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(5);
        add(prmDto);

        // This listCombox starts its keys at 0 (0 管状、带状 tube/tape, 1 托盘 tray) and defaults to 0,
        // unlike the 1-based lists elsewhere.
        prmDto = new BsPhasePrmDto("mesp0066", "逐一核对巡检范围");
        prmDto.setPrmClass(9);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(0, "管状、带状");
        prmDto.addMapValue(1, "托盘");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Inspection interval in minutes. By its description an exception arises once now passes
        // the last inspection plus this interval, so with the default 120 an inspection at 08:00
        // becomes overdue after 10:00.
        prmDto = new BsPhasePrmDto("mesp0067", "逐一核对巡检间隔时间（分钟）");
        prmDto.setPrmClass(9);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc("当超过最近巡检时间+巡检间隔时间时产生异常。");
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(120);
        add(prmDto);

        // Warning time for the same one-by-one inspection; it sits in prmClass 19 while the
        // interval above is prmClass 9. Default 30.
        prmDto = new BsPhasePrmDto("mesp0068", "逐一核对巡检预警时间（分钟）");
        prmDto.setPrmClass(19);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(30);
        add(prmDto);

        // Lower capacity warning as a percentage of standard capacity; it pairs with the upper
        // limit in mesp0070, and both default to 0.
        prmDto = new BsPhasePrmDto("mesp0069", "产能预警下限（标准产能百分比）");
        prmDto.setPrmClass(19);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Upper capacity warning, same rule as mesp0069.
        prmDto = new BsPhasePrmDto("mesp0070", "产能预警上限（标准产能百分比）");
        prmDto.setPrmClass(19);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // When opened paste or glue times out after checking: 0 keeps the status, 1 marks it used
        // up automatically. Default 0.
        prmDto = new BsPhasePrmDto("mesp0071", "已校验的锡膏胶水开封时间超时时处理模式");
        prmDto.setPrmClass(9);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "状态不变");
        prmDto.addMapValue(1, "自动用毕");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Repair handover switch; default 0 leaves handover disabled.
        prmDto = new BsPhasePrmDto("mesp0072", "维修交接");
        prmDto.setPrmClass(0);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不启用交接");
        prmDto.addMapValue(1, "启用交接");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Whether an over-production exception may be cleared; default 0 forbids it.
        prmDto = new BsPhasePrmDto("mesp0074", "超产异常解除模式");
        prmDto.setPrmClass(19);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "禁止解除");
        prmDto.addMapValue(1, "允许解除");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // productClass "1,5" only. Key 0 is manual start; keys 1 and 2 start automatically on
        // passing a process and differ only in whether IOT and heterogeneous integrations are
        // included. Default 0.
        prmDto = new BsPhasePrmDto("mesp0075", "投产方式");
        prmDto.setPrmClass(14);
        prmDto.setProductClass("1,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "手动投产");
        prmDto.addMapValue(1, "工序过站自动投产，不包含IOT对接和异构对接");
        prmDto.addMapValue(2, "工序过站自动投产，包含IOT对接和异构对接");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Only entry with prmClass 23; a combox whose default is null, so neither 0 nor 1 is
        // preselected.
        prmDto = new BsPhasePrmDto("mesp0077", "BOM包含点位");
        prmDto.setPrmClass(23);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不包含");
        prmDto.addMapValue(1, "包含");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Four independent warehousing rules, keys 1 to 4, in a listCombox with null default.
        prmDto = new BsPhasePrmDto("mesp0078", "工单入库管控模式");
        prmDto.setPrmClass(10);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "当物料组出库总数不满足工单入库套数时，禁止工单入库");
        prmDto.addMapValue(2, "工单总入库数不能大于计划数");
        prmDto.addMapValue(3, "工单总入库数不能大于生产数");
        prmDto.addMapValue(4, "工单总入库数小于计划数时，禁止关单");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Backup counterpart of mesp0010 with the same description, selector, check type and check
        // settings.
        prmDto = new BsPhasePrmDto("mesp0079", "备选非采集扣数工序编码");
        prmDto.setPrmClass(12);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc("SMT、AI工序扣数使用，用于SMT段单轨正反面标签生成过站顺序表。");
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setNullable("y");
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_wp");
        prmDto.getRuleDto().setSelectorResultColumn("wp_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(new ColumnCondition("and", "is_valid", "eq", "y"));
        // Lists the same three conditions as mesp0010, with phase_type placed second instead of
        // third.
        prmDto.getRuleDto().getSelectorConditionGroup()
                .add(new ColumnCondition("and", "phase_type", "eq", Integer.valueOf(2)));
        prmDto.getRuleDto().getSelectorConditionGroup().add(new ColumnCondition("and", "is_clct_wp", "eq", "n"));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(533001L));
        prmDto.getRuleDto().setCheckModelCode("bs_wp");
        prmDto.getRuleDto().setCheckColumn("wp_code");
        prmDto.getRuleDto().setCheckOrg("y");
        prmDto.getRuleDto().setCheckPhase("y");
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Here setRuleDto(null) comes before the map values, the reverse of most combox blocks.
        // Default 0 is no control; key 1 requires an outer LPN before warehousing.
        prmDto = new BsPhasePrmDto("mesp0080", "入库前离线包装模式");
        prmDto.setPrmClass(10);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.setRuleDto(null);
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "必须有外层LPN才允许入库");
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Selector for the label coding rule. The picker reads bs_lbrule_mesp0081 while the check
        // reads model bs_lbrule; both use lbrule_code, so the two model names have to be kept in
        // step by hand.
        prmDto = new BsPhasePrmDto("mesp0081", "入库前离线标签编码规则");
        prmDto.setPrmClass(10);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setNullable("y");
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_lbrule_mesp0081");
        prmDto.getRuleDto().setSelectorResultColumn("lbrule_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(new ColumnCondition("and", "is_valid", "eq", "y"));
        // Check type built from 521L, the same long used by mespp0021.
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(521L));
        prmDto.getRuleDto().setCheckModelCode("bs_lbrule");
        prmDto.getRuleDto().setCheckColumn("lbrule_code");
        prmDto.getRuleDto().setCheckOrg("y");
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Selector for the print template, filtered to is_valid = y and label_temp_type = 5.
        prmDto = new BsPhasePrmDto("mesp0082", "入库前离线标签打印模板编码");
        prmDto.setPrmClass(10);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setNullable("y");
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_label_temp");
        prmDto.getRuleDto().setSelectorResultColumn("label_temp_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup()
                .add(new ColumnCondition("and", "label_temp_type", "eq", Integer.valueOf(5)));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(8201L));
        prmDto.getRuleDto().setCheckModelCode("bs_label_temp");
        prmDto.getRuleDto().setCheckColumn("label_temp_code");
        // checkOrg "n" here; the other selectors in this list pass "y".
        prmDto.getRuleDto().setCheckOrg("n");
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Default 0 is no control; key 1 keeps serial-code label capacity from exceeding the
        // minimum package quantity.
        prmDto = new BsPhasePrmDto("mesp0083", "入库前离线标签容量管控模式");
        prmDto.setPrmClass(10);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "序列码标签容量不能大于最小包装数");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Theoretical material demand per warehoused set: 0 from net demand (default), 1 from
        // actual demand.
        prmDto = new BsPhasePrmDto("mesp0084", "工单入库套数物料理论需求规则");
        prmDto.setPrmClass(10);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "以净需求计算");
        prmDto.addMapValue(1, "以实际需求计算");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // By its description, choosing 0 (allow flow) disables the label flow-block control for
        // exception codes, and 1 enables it. Default 0.
        prmDto = new BsPhasePrmDto("mesp0085", "有异常时工序流转管控模式");
        prmDto.setPrmClass(19);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc("当此值为允许流转时，异常类型编码的标签禁止流转管控类型失效，否则生效。");
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "允许流转");
        prmDto.addMapValue(1, "禁止流转");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Minimum time within one process. The description treats 0 or empty as no control, so the
        // null default leaves it off.
        prmDto = new BsPhasePrmDto("mesp0086", "同工序内最小操作时间（分钟）");
        prmDto.setPrmClass(0);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc("本工序开始后，不能少于多少时间才能结束, 当值为0或空时不管控。");
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Maximum time within one process, mirroring mesp0086 with the same null default and rule.
        prmDto = new BsPhasePrmDto("mesp0087", "同工序内最大操作时间（分钟）");
        prmDto.setPrmClass(0);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc("本工序开始后，不能超过多少时间必须结束,当值为0或空时不管控。");
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Maximum repair count per label, declared as a decimal number entry; by its description 0
        // or empty means no control, and the default is 0.
        prmDto = new BsPhasePrmDto("mesp0108", "标签最大维修次数");
        prmDto.setPrmClass(9);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc("标签达到某个指定值后禁止标签继续流转，当值为0或空时不管控。");
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Default process for ASM machine integration; selector on bs_wp filtered only by is_valid
        // = y, check type from 9L, and only checkOrg set.
        prmDto = new BsPhasePrmDto("mesp0088", "ASM默认工序编码");
        prmDto.setPrmClass(0);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc("ASM设备对接时，默认ASM流转的工序。");
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setNullable("y");
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_wp");
        prmDto.getRuleDto().setSelectorResultColumn("wp_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(9L));
        prmDto.getRuleDto().setCheckModelCode("bs_wp");
        prmDto.getRuleDto().setCheckColumn("wp_code");
        prmDto.getRuleDto().setCheckOrg("y");
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Default 1 blocks completion when picking is required but unfinished.
        prmDto = new BsPhasePrmDto("mesp0089", "工单完工领料管控模式");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "需领料但未完成领料时不允许完工");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Feeder specification check for productClass 2; default 0 does not check.
        prmDto = new BsPhasePrmDto("mesp0090", "位置供料器规格校验模式");
        prmDto.setPrmClass(9);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不校验");
        prmDto.addMapValue(1, "严格校验");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Loading inspection warning time, decimal rule, default 0.
        prmDto = new BsPhasePrmDto("mesp0091", "上料检验预警时间（分钟）");
        prmDto.setPrmClass(9);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // prmClass 20 closing check on warehoused quantity, 0/1/2 scale with default 0.
        prmDto = new BsPhasePrmDto("mesp0092", "工单关单校验工单入库数量管控模式");
        prmDto.setPrmClass(20);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "提示");
        prmDto.addMapValue(2, "严格管控");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Panel count source: 0 user-defined at plan release (default), 1 the program's panel
        // count when the plan gives none.
        prmDto = new BsPhasePrmDto("mesp0093", "拼板数定义方式");
        prmDto.setPrmClass(13);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "在生产计划下达时由用户定义");
        prmDto.addMapValue(1, "当生产计划下达未定义拼板数时，由程序拼板数定义");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Squeegee-not-online lead time, last prmClass 19 entry before the plan-release group,
        // default 1.
        prmDto = new BsPhasePrmDto("mesp0113", "刮刀未上线异常产生前置时间（分钟）");
        prmDto.setPrmClass(19);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // ---------------------------生产计划下达相关参数
        prmDto = new BsPhasePrmDto("mespp0001", "需要排位表");
        // Entries from here through mespp0021 use the mespp prefix; this one lists three work
        // order types (1 internal rework, 2 customer-return rework, 3 trial) and by its
        // description feeds defaults at plan release.
        prmDto.setPrmClass(0);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc("用于生产计划下达时的默认值。");
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "内部返工");
        prmDto.addMapValue(2, "客退返工");
        prmDto.addMapValue(3, "试产");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(null);
        add(prmDto);

        // The only selectorListBox control here, for productClass 3. It picks store_code from
        // bs_store where is_valid = y, is_virtual = n and ppt_type = 1, checked against bs_store
        // with checkOrg y.
        prmDto = new BsPhasePrmDto("mespp0002", "默认出库仓库编码");
        prmDto.setPrmClass(1);
        prmDto.setProductClass("3");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("selectorListBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setNullable("y");
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_store");
        prmDto.getRuleDto().setSelectorResultColumn("store_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().getSelectorConditionGroup().add(new ColumnCondition("and", "is_virtual", "eq", "n"));
        prmDto.getRuleDto().getSelectorConditionGroup()
                .add(new ColumnCondition("and", "ppt_type", "eq", Integer.valueOf(1)));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(268435456L));
        prmDto.getRuleDto().setCheckModelCode("bs_store");
        prmDto.getRuleDto().setCheckColumn("store_code");
        prmDto.getRuleDto().setCheckOrg("y");
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Merge item limit whose maximum 150 matches the figure in its description; default 20.
        prmDto = new BsPhasePrmDto("mespp0003", "合并最大项数");
        prmDto.setPrmClass(21);
        prmDto.setProductClass("3");
        prmDto.setPrmDesc("最大值为150。");
        prmDto.setControlType("int");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(150D);
        prmDto.setDefaultValue(20);
        add(prmDto);

        // Per-mille demand loss rate for A material at plan release, followed by B and C with the
        // same rule and default 0.
        prmDto = new BsPhasePrmDto("mespp0004", "A材物料需求损耗率（‰）");
        prmDto.setPrmClass(21);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // B material loss rate, same rule.
        prmDto = new BsPhasePrmDto("mespp0005", "B材物料需求损耗率（‰）");
        prmDto.setPrmClass(21);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // C material loss rate, same rule.
        prmDto = new BsPhasePrmDto("mespp0006", "C材物料需求损耗率（‰）");
        prmDto.setPrmClass(21);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Duplicate main material handling: 0 refuses plan release; 1 and 2 both merge duplicate
        // main material demand and differ on substitutes, 1 keeping one record and 2 merging
        // demand. Default 0.
        prmDto = new BsPhasePrmDto("mespp0007", "主计划物料+主料重复处理模式");
        prmDto.setPrmClass(21);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不允许下达生产计划");
        prmDto.addMapValue(1, "当主料重复时，合并需求，替代料重复时，只保留一笔");
        prmDto.addMapValue(2, "当主料重复时，合并需求，替代料重复时，合并需求");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // productClass 2; default 0 requires the production plan to include PCB material.
        prmDto = new BsPhasePrmDto("mespp0009", "PCB物料管控模式");
        prmDto.setPrmClass(21);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "生产计划必须包含");
        prmDto.addMapValue(1, "不管控");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // productClass "1,2,4,5,3" is the full five-value set in another order; default 0 means no
        // control when material is incomplete.
        prmDto = new BsPhasePrmDto("mespp0010", "未齐套时管控模式");
        prmDto.setPrmClass(21);
        prmDto.setProductClass("1,2,4,5,3");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "不允许下达生产计划");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Completeness threshold in percent; size 8 with precision 4 leaves four integer digits,
        // so the maximum is 9999.9999. Default 100.
        prmDto = new BsPhasePrmDto("mespp0011", "达到齐套率下限（%）时视为已齐套");
        prmDto.setPrmClass(21);
        prmDto.setProductClass("1,2,4,5,3");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(9999.9999);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(4);
        prmDto.setDefaultValue(100);
        add(prmDto);

        // Key 1 names the threshold in mespp0013 by its label, so the two entries are meant to be
        // used together; default 0 does not merge.
        prmDto = new BsPhasePrmDto("mespp0012", "小批量正反面生产计划合并模式");
        prmDto.setPrmClass(21);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不自动合并");
        prmDto.addMapValue(1, "低于“自动合并的计划数最大值“策略时自动合并");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Size 14 with precision 2 leaves 14 − 2 = 12 integer digits, which gives the maximum
        // 999999999999.99; default 500.
        prmDto = new BsPhasePrmDto("mespp0013", "自动合并的计划数最大值");
        prmDto.setPrmClass(21);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999999999.99);
        prmDto.getRuleDto().setSize(14);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(500);
        add(prmDto);

        // Generic process turnover time for scheduling, productClass "1,4,5", default 10 minutes.
        prmDto = new BsPhasePrmDto("mespp0014", "工序排程-通用工序周转时间（分钟）");
        prmDto.setPrmClass(21);
        prmDto.setProductClass("1,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(10);
        add(prmDto);

        // Standard changeover time for scheduling, default 10 minutes.
        prmDto = new BsPhasePrmDto("mespp0015", "排程标准换线时间（分钟）");
        prmDto.setPrmClass(21);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(10);
        add(prmDto);

        // Default 0 disables transactions on material demand changes; key 1 transacts with a
        // third-party system.
        prmDto = new BsPhasePrmDto("mespp0016", "物料需求变更交易模式");
        prmDto.setPrmClass(21);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不启用交易");
        prmDto.addMapValue(1, "与第三方系统交易");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Default 0 does not require merged work orders to share a production line.
        prmDto = new BsPhasePrmDto("mespp0017", "合并工单产线相同管控模式");
        prmDto.setPrmClass(21);
        prmDto.setProductClass("1,2,4,3,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "管控");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Initial label priority: 0 customer before product (default), 1 product before customer.
        prmDto = new BsPhasePrmDto("mespp0018", "初始生产标签优先级规则");
        prmDto.setPrmClass(21);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "先客户后产品");
        prmDto.addMapValue(1, "先产品后客户");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Yes/no with 0 是 first; default 0 refreshes planned times.
        prmDto = new BsPhasePrmDto("mespp0019", "刷新产线工单计划时间");
        prmDto.setPrmClass(21);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "是");
        prmDto.addMapValue(1, "否");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Slot-table process source, keys 0 to 2. Key 2 falls back to a specified process, which
        // is the case that brings mespp0021 into effect per its description.
        prmDto = new BsPhasePrmDto("mespp0020", "排位表工序来源");
        prmDto.setPrmClass(21);
        prmDto.setProductClass("1,4,5");
        prmDto.setPrmDesc("当来源于工艺路线首采集工序时，不支持多SKU的工序物料。");
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "产品工序物料");
        prmDto.addMapValue(1, "优先产品工序物料，当产品工序物料未维护时，来源于工艺路线首采集工序");
        prmDto.addMapValue(2, "优先产品工序物料，当产品工序物料未维护时，来源于指定工序");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Specified process for key 2 of mespp0020; selector on bs_wp filtered by is_valid = y,
        // with both org and phase checks enabled.
        prmDto = new BsPhasePrmDto("mespp0021", "排位表指定工序编码");
        prmDto.setPrmClass(21);
        prmDto.setProductClass("1,4,5");
        prmDto.setPrmDesc("当排位表工序来源为“优先产品工序物料，当产产品工序物料未维护时，来源于指定工序”时此策略生效。");
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setNullable("y");
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("bs_wp");
        prmDto.getRuleDto().setSelectorResultColumn("wp_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(new ColumnCondition("and", "is_valid", "eq", "y"));
        // Check type from 521L, the same long as mesp0081 even though that entry checks a
        // different model.
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(521L));
        prmDto.getRuleDto().setCheckModelCode("bs_wp");
        prmDto.getRuleDto().setCheckColumn("wp_code");
        prmDto.getRuleDto().setCheckOrg("y");
        prmDto.getRuleDto().setCheckPhase("y");
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Lower production-total control at conversion with keys 0 to 4. Mode 4 takes the larger
        // of the quantity and percentage limits: with a plan of 1000, a quantity limit of 30 and a
        // percentage limit of 5, 5% of 1000 is 50, so the total may fall to 950.
        prmDto = new BsPhasePrmDto("mesp0094", "转产总生产数下限管控模式");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "总生产数必须与计划数相等");
        prmDto.addMapValue(2, "总生产数可低于计划数量");
        prmDto.addMapValue(3, "总生产数可低于计划数量百分比");
        prmDto.addMapValue(4, "总生产数可低于计划数量或百分比的最大值");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Quantity limit used by mesp0094; by its description it is inactive when mesp0094 is 0,
        // and the default 0 allows no shortfall.
        prmDto = new BsPhasePrmDto("mesp0095", "转产总生产数可低于计划数量上限");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc("当转产总生产数下限管控模式策略值为不管控时，此策略失效；默认值为零，表示不能低于计划数。");
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        // Maximum is set before minimum in these four blocks, the reverse of the other decimal
        // entries.
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Percentage limit for mesp0094, with the same inactivity rule and default 0.
        prmDto = new BsPhasePrmDto("mesp0096", "转产总生产数可低于计划数量百分比上限");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc("当转产总生产数下限管控模式策略值为不管控时，此策略失效；默认值为零，表示不能低于计划数。");
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Upper counterpart of mesp0094 using the same key layout 0 to 4, with overage in place of
        // shortfall.
        prmDto = new BsPhasePrmDto("mesp0097", "转产总生产数上限管控模式");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("1,2,3,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "总生产数必须与计划数相等");
        prmDto.addMapValue(2, "总生产数可超出计划数量");
        prmDto.addMapValue(3, "总生产数可超出计划数量百分比");
        prmDto.addMapValue(4, "总生产数可超出计划数量或百分比的最大值");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Quantity overage limit used by mesp0097; default 0 allows no excess.
        prmDto = new BsPhasePrmDto("mesp0098", "转产总生产数可超出计划数量上限");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("1,2,4,3,5");
        prmDto.setPrmDesc("当转产总生产数上限管控模式策略值为不管控时，此策略失效；默认值为零，表示不能超计划数。");
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Percentage overage limit used by mesp0097; default 0 allows no excess.
        prmDto = new BsPhasePrmDto("mesp0099", "转产总生产数可超出计划数量百分比上限");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("1,2,4,3,5");
        prmDto.setPrmDesc("当转产总生产数上限管控模式策略值为不管控时，此策略失效；默认值为零，表示不能超计划数。");
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // First entry with prmClass 39. The options are added with key 1 before key 0, and this
        // block sets no description; default 0 is manual scanning of several labels.
        prmDto = new BsPhasePrmDto("mesp0100", "绑定标签组模式");
        prmDto.setPrmClass(39);
        prmDto.setProductClass("2,1,4,5");
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "只扫描一个标签，自动查询其余待绑定标签绑定成标签组");
        prmDto.addMapValue(0, "手动扫描多个待绑定标签绑定成标签组");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Default 2 leaves scan order unchecked. The description set below spans two lines through
        // embedded newline characters.
        prmDto = new BsPhasePrmDto("mesp0101", "绑定标签组标签编码顺序控制");
        prmDto.setPrmClass(39);
        prmDto.setProductClass("2,1,4,5");
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "管控顺序");
        prmDto.addMapValue(2, "不管控顺序");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(2);
        prmDto.setPrmDesc("管控顺序：需要按顺序扫描待绑定标签，才能绑成标签组；\n" +
                "不管控顺序：可以任意扫描待绑定标签绑成标签组。\n");
        add(prmDto);

        // Selector for the default receiving type. The picker reads wms_ro_type_prm while the
        // check reads wms_ro_type, both on ro_type_code, with check type from 1033L.
        prmDto = new BsPhasePrmDto("mesp0102", "生产入库申请默认收料类型");
        prmDto.setPrmClass(10);
        prmDto.setProductClass("1,2,4,3,5");
        prmDto.setPrmDesc("收料类型需为先收后检，入库确认模式为禁用或合并，单据状态管控方式为不管控，物料流向为仓库，收料类型启用检验模式时，送检至生产入库检验。");
        prmDto.setControlType("selectorBox");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setNullable("y");
        prmDto.getRuleDto().setSize(ColumnDescDef.CODE.getSize());
        prmDto.getRuleDto().setSelectorCode("wms_ro_type_prm");
        prmDto.getRuleDto().setSelectorResultColumn("ro_type_code");
        prmDto.getRuleDto().setSelectorConditionGroup(new ConditionGroup());
        prmDto.getRuleDto().getSelectorConditionGroup().add(new ColumnCondition("and", "is_valid", "eq", "y"));
        prmDto.getRuleDto().setCheckType(CoreUtils.checkTypeToStr(1033L));
        prmDto.getRuleDto().setCheckModelCode("wms_ro_type");
        prmDto.getRuleDto().setCheckColumn("ro_type_code");
        prmDto.getRuleDto().setCheckOrg("y");
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Station start order, productClass "1,4,5": 1 no order control (default), 2 strictly by
        // plan, 3 ask the user when the order differs.
        prmDto = new BsPhasePrmDto("mesp0103", "工位投产顺序控制方式");
        prmDto.setPrmClass(14);
        prmDto.setProductClass("1,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "不管控顺序");
        prmDto.addMapValue(2, "严格按计划顺序");
        prmDto.addMapValue(3, "顺序不同时询问用户");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Material handling on process conversion, keys 1 to 4; default 2 moves shared material to
        // the new order and returns the rest to the warehouse.
        prmDto = new BsPhasePrmDto("mesp0105", "工序转产物料转产类型");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("1,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "全部退仓");
        prmDto.addMapValue(2, "共用转新工单，不共用全部退仓");
        prmDto.addMapValue(3, "共用转新工单，不共用全部保留给原工单");
        prmDto.addMapValue(4, "全部保留给原工单");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(2);
        add(prmDto);

        // Tooling counterpart of mesp0105 with the same 1 to 4 layout and default 2.
        prmDto = new BsPhasePrmDto("mesp0106", "工序转产工装转产类型");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("1,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "全部下线");
        prmDto.addMapValue(2, "共用转新工单，不共用全部下线");
        prmDto.addMapValue(3, "共用转新工单，不共用保留");
        prmDto.addMapValue(4, "全部保留原工单");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(2);
        add(prmDto);

        // Staff counterpart with only keys 1 and 2; default 2 moves shared staff to the new order.
        prmDto = new BsPhasePrmDto("mesp0107", "工序转产岗位人员转产类型");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("1,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "全部下岗");
        prmDto.addMapValue(2, "共用转新工单，不共用下岗");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(2);
        add(prmDto);

        // Only entry with prmClass 22; default 1 registers single-sided labels.
        prmDto = new BsPhasePrmDto("mesp0109", "正反面工单标签注册管控模式");
        prmDto.setPrmClass(22);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "单面注册");
        prmDto.addMapValue(2, "双面注册");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Consecutive-defect warning count on the decimal rule; no default value is assigned in
        // this block.
        prmDto = new BsPhasePrmDto("mesp0110", "工序连续不良预警数量");
        prmDto.setPrmClass(9);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        add(prmDto);

        // Borrowing control: 0 none (default), 1 borrow beyond net demand, 2 borrow beyond actual
        // demand.
        prmDto = new BsPhasePrmDto("mesp0111", "借料管控模式");
        prmDto.setPrmClass(0);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不管控");
        prmDto.addMapValue(1, "借大于净需求数量部分");
        prmDto.addMapValue(2, "借大于实际需求数量部分");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Order control for attached labels; default 2 leaves order unchecked, as in mesp0101.
        prmDto = new BsPhasePrmDto("mesp0112", "绑定附属标签顺序控制");
        prmDto.setPrmClass(39);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "管控顺序");
        prmDto.addMapValue(2, "不管控顺序");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(2);
        add(prmDto);

        // Keys are 1 启用 (on) and 2 不启用 (off); default 2 leaves binding failed-batch labels off.
        prmDto = new BsPhasePrmDto("mesp0115", "批次检验不合格标签绑定标签组");
        prmDto.setPrmClass(39);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "启用");
        prmDto.addMapValue(2, "不启用");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(2);
        add(prmDto);

        // Whether scrap counts toward production; default 1 counts it.
        prmDto = new BsPhasePrmDto("mesp0114", "报废计生产数模式");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "计生产数");
        prmDto.addMapValue(2, "不计生产数");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Staffing control per process post: 1 full headcount (default), 2 partial.
        prmDto = new BsPhasePrmDto("mesp0116", "工序岗位人数管控模式");
        prmDto.setPrmClass(39);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "全部人数");
        prmDto.addMapValue(2, "部分人数");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // This combox block makes no setRuleDto call; default 1 is single work order.
        prmDto = new BsPhasePrmDto("mesp0117", "人员上岗管控模式");
        prmDto.setPrmClass(0);
        prmDto.setProductClass("2,1,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "单工单");
        prmDto.addMapValue(2, "多工单");
        prmDto.setDefaultValue(1);
        add(prmDto);

        // The listCombox default is the string "1,2,3,4,5", all five keys joined by commas,
        // whereas other listCombox entries pass an integer or null.
        prmDto = new BsPhasePrmDto("mesp0118", "上料检验来源");
        prmDto.setPrmClass(9);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "首套上料");
        prmDto.addMapValue(2, "接料");
        prmDto.addMapValue(3, "PCB上料");
        prmDto.addMapValue(4, "TRAY上料");
        prmDto.addMapValue(5, "手帖料上料");
        prmDto.setDefaultValue("1,2,3,4,5");
        add(prmDto);

        // Reflow profile report control; default 1 is no control, key 2 blocks label flow without
        // a report.
        prmDto = new BsPhasePrmDto("mesp0120", "工单炉温曲线报告管控模式");
        prmDto.setPrmClass(39);
        prmDto.setProductClass("2,1,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "不管控");
        prmDto.addMapValue(2, "无报告时标签禁止流转");
        prmDto.setDefaultValue(1);
        add(prmDto);

        // By its description this applies only to work orders that need a slot table; default 1
        // strictly matches the demand SKU to the raw material SKU.
        prmDto = new BsPhasePrmDto("mesp0121", "物料需求属性SKU管控模式");
        prmDto.setPrmClass(0);
        prmDto.setProductClass("2,1,4,5");
        prmDto.setPrmDesc("此策略只对于需要排位表的工单生效。");
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "严格管控物料需求属性SKU与原材料SKU匹配");
        prmDto.addMapValue(2, "当物料需求属性及排位表的SKU均未定义时不管控原材料SKU，否则严格管控两者匹配");
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Tooling-not-online lead time, prmClass 19 decimal rule, default 1 minute.
        prmDto = new BsPhasePrmDto("mesp0122", "工装未上线异常产生前置时间（分钟）");
        prmDto.setPrmClass(19);
        prmDto.setProductClass("2,1,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("number");
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(999999.99);
        prmDto.getRuleDto().setSize(8);
        prmDto.getRuleDto().setPrecision(2);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Default 1 is no control; key 2 requires the operator to be on post at the current
        // station. By its description the check does not apply to IOT or heterogeneous
        // integration.
        prmDto = new BsPhasePrmDto("mesp0123", "工序流转操作人员管控模式");
        prmDto.setPrmClass(39);
        prmDto.setProductClass("2,1,4,5");
        prmDto.setPrmDesc("当操作人对应多个员工编码时，任一员工编码上岗即可操作流转;此策略对于IOT对接或异构对接工序过站时不生效");
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "不管控");
        prmDto.addMapValue(2, "操作人必须为当前工序工位上岗人员");
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Completed work order labels: 1 blocks registration and flow (default), 2 blocks
        // registration only, 3 allows both.
        prmDto = new BsPhasePrmDto("mesp0124", "完工工单标签管控模式");
        prmDto.setPrmClass(39);
        prmDto.setProductClass("2,1,4,5");
        prmDto.setPrmDesc("禁止标签注册与工序流转时，已过首工序的标签可继续流转");
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "禁止标签注册与工序流转");
        prmDto.addMapValue(2, "禁止标签注册，允许工序流转");
        prmDto.addMapValue(3, "允许标签注册与工序流转");
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Default 2 forbids duplicate attached label codes under the same main label.
        prmDto = new BsPhasePrmDto("mesp0125", "同主标签的附属标签编码重复管控");
        prmDto.setPrmClass(39);
        prmDto.setProductClass("2,1,5");
        prmDto.setPrmDesc("");
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "允许重复");
        prmDto.addMapValue(2, "不允许重复");
        prmDto.setDefaultValue(2);
        add(prmDto);

        // productClass "2,1"; default 2 checks first-article inspection across combined production
        // starts.
        prmDto = new BsPhasePrmDto("mesp0126", "标签流转首件检验管控模式");
        prmDto.setPrmClass(39);
        prmDto.setProductClass("2,1");
        prmDto.setPrmDesc("");
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "按本次投产管控");
        prmDto.addMapValue(2, "按多次投产汇总管控");
        prmDto.setDefaultValue(2);
        add(prmDto);

        // Default 1 leaves quantity-based batch passing off.
        prmDto = new BsPhasePrmDto("mesp0127", "通用扫描工序标签按数量批量过站");
        prmDto.setPrmClass(39);
        prmDto.setProductClass("2,1");
        prmDto.setPrmDesc("");
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "不启用");
        prmDto.addMapValue(2, "启用");
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Station completion on conversion: 1 current station only (default), 2 also other idle
        // stations of the same process.
        prmDto = new BsPhasePrmDto("mesp0128", "工序转产工位完工模式");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("1,5");
        prmDto.setPrmDesc("");
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "当前工序工位完工");
        prmDto.addMapValue(2, "同工序下未上料、上岗、上模的其它工位自动完工");
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Default 1 requires confirming production count at each process.
        prmDto = new BsPhasePrmDto("mesp0129", "工序转产生产数确认模式");
        prmDto.setPrmClass(15);
        prmDto.setProductClass("1,5");
        prmDto.setPrmDesc("");
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "每个工序都需确认");
        prmDto.addMapValue(2, "当前工序生产数与前工序一致时不需要确认");
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Automatic loading with a virtual slot table may ignore red tags (1) and MSD exposure
        // timeouts (2); the null default ignores neither.
        prmDto = new BsPhasePrmDto("mesp0134", "虚拟排位表贴片设备自动上料管控类型");
        prmDto.setPrmClass(9);
        prmDto.setProductClass("2");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "忽略红牌");
        prmDto.addMapValue(2, "忽略MSD暴露超时");
        prmDto.setDefaultValue(null);
        add(prmDto);

        // =========================品保
        prmDto = new BsPhasePrmDto("qcsp0001", "检验确认范围");
        // Inspection confirmation scope over first-article (1) and patrol inspection (2), with a
        // null default.
        prmDto.setPrmClass(9);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "首件检验");
        prmDto.addMapValue(2, "巡检");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(null);
        add(prmDto);

        // Default 1 runs process patrol inspection by work order, key 2 by process.
        prmDto = new BsPhasePrmDto("qcsp0002", "制程巡检模式");
        prmDto.setPrmClass(9);
        prmDto.setProductClass("1,2,4,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "按工单");
        prmDto.addMapValue(2, "按工序");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // The masp entries that follow mostly declare productClass "5" only; default 1 enables
        // dispatching.
        prmDto = new BsPhasePrmDto("masp0001", "工单派工模式");
        prmDto.setPrmClass(21);
        prmDto.setProductClass("5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不启用派工");
        prmDto.addMapValue(1, "启用派工");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // productClass "1,2,5"; default 0 creates the next-process outsourcing order in advance.
        prmDto = new BsPhasePrmDto("masp0004", "连续委外下工序委外单创建模式");
        prmDto.setPrmClass(0);
        prmDto.setProductClass("1,2,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "提前创建");
        prmDto.addMapValue(1, "实时创建");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Options are added as key 1 then key 0; default 1 creates transfer tasks automatically.
        prmDto = new BsPhasePrmDto("masp0005", "连续委外转运任务创建模式");
        prmDto.setPrmClass(0);
        prmDto.setProductClass("1,2,5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "自动创建");
        prmDto.addMapValue(0, "非自动创建");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // FIFO dimension: 0 none (default), 1 by team, 2 by work center.
        prmDto = new BsPhasePrmDto("masp0003", "先进先出管控维度");
        prmDto.setPrmClass(39);
        prmDto.setProductClass("5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "无");
        prmDto.addMapValue(1, "按班组");
        prmDto.addMapValue(2, "按工作中心");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Batch reporting switch, off by default.
        prmDto = new BsPhasePrmDto("masp0006", "分批报工模式");
        prmDto.setPrmClass(39);
        prmDto.setProductClass("5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不启用");
        prmDto.addMapValue(1, "启用");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Designated dispatch label switch, off by default.
        prmDto = new BsPhasePrmDto("masp0007", "指定派工标签模式");
        prmDto.setPrmClass(21);
        prmDto.setProductClass("5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不启用");
        prmDto.addMapValue(1, "启用");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Custom process parameter control on passing: 1 none (default), 2 block flow, 3 route as
        // defective.
        prmDto = new BsPhasePrmDto("masp0002", "工序工艺自定义参数过站管控");
        prmDto.setPrmClass(39);
        prmDto.setProductClass("5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "不管控");
        prmDto.addMapValue(2, "禁止流传");
        prmDto.addMapValue(3, "走不良");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(1);
        add(prmDto);

        // Default 0 passes attached labels without a start step; key 1 enables starting.
        prmDto = new BsPhasePrmDto("masp0008", "附属标签工序过站模式");
        prmDto.setPrmClass(39);
        prmDto.setProductClass("5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不启用开工");
        prmDto.addMapValue(1, "启用开工");
        prmDto.setRuleDto(null);
        prmDto.setDefaultValue(0);
        add(prmDto);

        // Dispatch targets keys 1 to 5 in a listCombox whose default is the integer 1 (work
        // center); the rule is cleared after the default is set.
        prmDto = new BsPhasePrmDto("masp0009", "派工模式");
        prmDto.setPrmClass(21);
        prmDto.setProductClass("5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("listCombox");
        prmDto.addMapValue(1, "工作中心");
        prmDto.addMapValue(2, "班组");
        prmDto.addMapValue(3, "设备");
        prmDto.addMapValue(4, "工位");
        prmDto.addMapValue(5, "人员");
        prmDto.setDefaultValue(1);
        prmDto.setRuleDto(null);
        add(prmDto);

        // Default 0 confirms dispatch orders automatically.
        prmDto = new BsPhasePrmDto("masp0010", "派工单确认模式");
        prmDto.setPrmClass(21);
        prmDto.setProductClass("5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "自动确认");
        prmDto.addMapValue(1, "手动确认");
        prmDto.setDefaultValue(0);
        prmDto.setRuleDto(null);
        add(prmDto);

        // Work order FIFO switch, on by default; masp0020 below chooses the time it orders by.
        prmDto = new BsPhasePrmDto("masp0011", "工单先进先出");
        prmDto.setPrmClass(39);
        prmDto.setProductClass("5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不启用");
        prmDto.addMapValue(1, "启用");
        prmDto.setDefaultValue(1);
        prmDto.setRuleDto(null);
        add(prmDto);

        // Process document check switch, off by default.
        prmDto = new BsPhasePrmDto("masp0012", "工单工艺文件校验");
        prmDto.setPrmClass(39);
        prmDto.setProductClass("5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不启用");
        prmDto.addMapValue(1, "启用");
        prmDto.setDefaultValue(0);
        prmDto.setRuleDto(null);
        add(prmDto);

        // Automatic heat-treatment batch creation, on by default.
        prmDto = new BsPhasePrmDto("masp0013", "热处理批次自动生成");
        prmDto.setPrmClass(39);
        prmDto.setProductClass("5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不启用");
        prmDto.addMapValue(1, "启用");
        prmDto.setDefaultValue(1);
        prmDto.setRuleDto(null);
        add(prmDto);

        // Good-product warehousing auto-submit, on by default; masp0015 does the same for
        // defective products.
        prmDto = new BsPhasePrmDto("masp0014", "生产入库良品自动提交");
        prmDto.setPrmClass(21);
        prmDto.setProductClass("5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不启用");
        prmDto.addMapValue(1, "启用");
        prmDto.setDefaultValue(1);
        prmDto.setRuleDto(null);
        add(prmDto);

        // Defective-product counterpart of masp0014, also on by default.
        prmDto = new BsPhasePrmDto("masp0015", "生产入库不良品自动提交");
        prmDto.setPrmClass(21);
        prmDto.setProductClass("5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不启用");
        prmDto.addMapValue(1, "启用");
        prmDto.setDefaultValue(1);
        prmDto.setRuleDto(null);
        add(prmDto);

        // Default 1 allows merging cards before the repair process.
        prmDto = new BsPhasePrmDto("masp0016", "允许送修工序之前合卡");
        prmDto.setPrmClass(39);
        prmDto.setProductClass("5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "禁止合卡");
        prmDto.addMapValue(1, "允许合卡");
        prmDto.setDefaultValue(1);
        prmDto.setRuleDto(null);
        add(prmDto);

        // Auto-confirm for outsourced receipts, off by default.
        prmDto = new BsPhasePrmDto("masp0017", "工序委外收料自动确认");
        prmDto.setPrmClass(39);
        prmDto.setProductClass("5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不启用");
        prmDto.addMapValue(1, "启用");
        prmDto.setDefaultValue(0);
        prmDto.setRuleDto(null);
        add(prmDto);

        // Regular process passing without a start step by default, as in masp0008.
        prmDto = new BsPhasePrmDto("masp0018", "普通工序过站模式");
        prmDto.setPrmClass(39);
        prmDto.setProductClass("5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(0, "不启用开工");
        prmDto.addMapValue(1, "启用开工");
        prmDto.setDefaultValue(0);
        prmDto.setRuleDto(null);
        add(prmDto);

        // int entry with a null rule, so unlike the other int entries it has no min or max bounds;
        // default 5 processes per card.
        prmDto = new BsPhasePrmDto("masp0019", "一卡多序最大过站工序数");
        prmDto.setPrmClass(39);
        prmDto.setProductClass("5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("int");
        prmDto.setDefaultValue(5);
        prmDto.setRuleDto(null);
        add(prmDto);

        // FIFO time basis for masp0011: 1 work order creation time (default), 2 delivery date.
        prmDto = new BsPhasePrmDto("masp0020", "工单先进先出时间管控模式");
        prmDto.setPrmClass(39);
        prmDto.setProductClass("5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "按工单创建时间");
        prmDto.addMapValue(2, "按工单交货日期");
        prmDto.setDefaultValue(1);
        prmDto.setRuleDto(null);
        add(prmDto);

        // Last entry: label report inspection is manual (1, default) or automatic (2).
        prmDto = new BsPhasePrmDto("masp0021", "标签报工送检模式");
        prmDto.setPrmClass(39);
        prmDto.setProductClass("5");
        prmDto.setPrmDesc(null);
        prmDto.setControlType("combox");
        prmDto.addMapValue(1, "手动送检");
        prmDto.addMapValue(2, "自动送检");
        prmDto.setDefaultValue(1);
        prmDto.setRuleDto(null);
        add(prmDto);
    }
}
