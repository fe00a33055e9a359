/*
 * Serves SPC cmta records. The main select joins each cmta to its smta header and to lookup tables
 * for display names, and three sub models load the smta subgroups, their sample values and the
 * cmta's rule rows. A "complete" select is post-processed by afterSelect, which uses calculateA,
 * count and removeTrailingZeroCounts. It pivots the samples into one row per subgroup and builds
 * histogram bins for the process capability graph. Deleting a cmta requires status 0 or 1 and
 * removes its cc_type from the smta's crt_cc_type list. Three POST endpoints list selectable
 * rules, return a cmta's linked rule codes and validate a rule save.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsSpcCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsSpcCmta")
public class BsSpcCmtaModel extends MasterDataModel {
    /**
     * Only save uses this service, to hand the rule data on.
     */
    @Autowired
    private BsSpcCommonService bsSpcCommonService;

    /**
     * Registers the master query, then the child queries. Each child query filters on :org_code,
     * plus :smta_code for the two sample tables or :cmta_code for the rule table, so the sample
     * data is found through the smta key while rules are found through the cmta key.
     */
    public BsSpcCmtaModel() {
        setModelCode("bs_spc_cmta");
        // Only bs_spc_cmta is required. Every other table is left-joined, most of them through
        // bs_spc_smta on org_code plus a code, so a missing smta or lookup row leaves those
        // columns null and still returns the cmta. bs_dev is joined twice under aliases to name
        // both mf_dev_code and ck_dev_code, and spec_type comes from bs_spc_std matched on org,
        // project and material of the smta.
        String sql =
                "select bs_spc_cmta.*,\n" +
                        "bs_mtrl.mtrl_code,\n" +
                        "bs_mtrl.mtrl_name,\n" +
                        "bs_mtrl.mtrl_desc,\n" +
                        "bs_mtrl.prod_model,\n" +
                        "bs_spc_smta.spl_prj_code,\n" +
                        "bs_spl_prj.spl_prj_name,\n" +
                        "bs_spc_smta.dept_code,\n" +
                        "ims_dept.dept_name,\n" +
                        "bs_spc_smta.pt_code,\n" +
                        "bs_pt.pt_name,\n" +
                        "bs_spc_smta.pl_code,\n" +
                        "bs_pl.pl_name,\n" +
                        "bs_spc_smta.mf_dev_code,\n" +
                        "dev1.dev_name as bs_mf_dev_name,\n" +
                        "bs_spc_smta.ck_dev_code,\n" +
                        "dev2.dev_name as bs_ck_dev_name,\n" +
                        "bs_spc_smta.wp_code,\n" +
                        "bs_wp.wp_name,\n" +
                        "bs_spc_smta.sub_cap,\n" +
                        "bs_spc_smta.spc_sub_count,\n" +
                        "bs_spc_smta.samp_count,\n" +
                        "bs_spc_std.spec_type,\n" +
                        "ims_org.org_name,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name\n" +
                        "from bs_spc_cmta\n" +
                        "left join bs_spc_smta on bs_spc_smta.org_code = bs_spc_cmta.org_code and bs_spc_smta.smta_code = bs_spc_cmta.smta_code\n" +
                        "left join bs_mtrl on bs_spc_smta.org_code = bs_mtrl.org_code and bs_spc_smta.mtrl_code = bs_mtrl.mtrl_code\n" +
                        "left join bs_spl_prj on bs_spc_smta.org_code = bs_spl_prj.org_code and bs_spc_smta.spl_prj_code = bs_spl_prj.spl_prj_code\n" +
                        "left join bs_spc_std on bs_spc_smta.org_code = bs_spc_std.org_code and bs_spc_smta.spl_prj_code = bs_spc_std.spl_prj_code \n" +
                        "and bs_spc_smta.mtrl_code = bs_spc_std.mtrl_code\n" +
                        "left join ims_dept on ims_dept.org_code = bs_spc_smta.org_code and ims_dept.dept_code = bs_spc_smta.dept_code\n" +
                        "left join bs_pt on bs_pt.org_code = bs_spc_smta.org_code and bs_pt.pt_code = bs_spc_smta.pt_code\n" +
                        "left join bs_pl on bs_pl.org_code = bs_spc_smta.org_code and bs_pl.pl_code = bs_spc_smta.pl_code\n" +
                        "left join bs_dev dev1 on dev1.org_code = bs_spc_smta.org_code and dev1.dev_code = bs_spc_smta.mf_dev_code\n" +
                        "left join bs_dev dev2 on dev2.org_code = bs_spc_smta.org_code and dev2.dev_code = bs_spc_smta.ck_dev_code\n" +
                        "left join bs_wp on bs_wp.org_code = bs_spc_smta.org_code and bs_wp.wp_code = bs_spc_smta.wp_code\n" +
                        "left join ims_org on bs_spc_cmta.org_code = ims_org.org_code\n" +
                        "left join vi_created_name on bs_spc_cmta.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on bs_spc_cmta.updated_by=vi_updated_name.user_code\n";
        setBaseSelectSql(sql);
        // The provider sets no values, so this model fills in no defaults of its own.
        setDefaultValueProvider(values -> {

        });
        // org_code is tied to ims_org; the flag is built with CoreUtils.bitOr from the value
        // given.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

        //bs_spc_smta_sub
        SubDataModel bsSpcSmtaSubModel = new SubDataModel("bs_spc_smta_sub");
        String bsSpcSmtaSubSql = "select bs_spc_smta_sub.*,vi_created_name.created_name,vi_updated_name.updated_name \n" +
                "from bs_spc_smta_sub \n" +
                "left join vi_created_name on bs_spc_smta_sub.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on bs_spc_smta_sub.updated_by=vi_updated_name.user_code \n" +
                "where bs_spc_smta_sub.org_code =:org_code and bs_spc_smta_sub.smta_code =:smta_code";
        bsSpcSmtaSubModel.setBaseSelectSql(bsSpcSmtaSubSql);
        add(bsSpcSmtaSubModel);

        //bs_spc_smta_sub_dt
        SubDataModel bsSpcSmtaSubDtModel = new SubDataModel("bs_spc_smta_sub_dt");
        String bsSpcSmtaSubDtSql = "select * from bs_spc_smta_sub_dt where org_code =:org_code and smta_code =:smta_code";
        bsSpcSmtaSubDtModel.setBaseSelectSql(bsSpcSmtaSubDtSql);
        add(bsSpcSmtaSubDtModel);

        //cmta_rule_model
        SubDataModel bsSpcCmtaRuleModel = new SubDataModel("bs_spc_cmta_rule");
        // The template description is taken from ims_message in the locale bound to
        // :current_locale_code. When no message exists for that locale, rtemp_desc_value is null.
        // bs_spc_rtemp is matched on rtemp_code alone, without org_code.
        String bsSpcCmtaRuleSql = "select bs_spc_cmta_rule.*,bs_spc_rule.spc_rule_name,ims_message.msg_value as rtemp_desc_value,\n" +
                "vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from bs_spc_cmta_rule \n" +
                "left join bs_spc_rule on bs_spc_cmta_rule.org_code =bs_spc_rule.org_code and bs_spc_cmta_rule.spc_rule_code =bs_spc_rule.spc_rule_code\n" +
                "left join bs_spc_rtemp on bs_spc_cmta_rule.rtemp_code = bs_spc_rtemp.rtemp_code\n" +
                "left join ims_message on bs_spc_rtemp.rtemp_desc_key = ims_message.msg_key\n" +
                "and ims_message.locale_code =:current_locale_code\n" +
                "left join vi_created_name on bs_spc_cmta_rule.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on bs_spc_cmta_rule.updated_by=vi_updated_name.user_code \n" +
                "where bs_spc_cmta_rule.org_code =:org_code and bs_spc_cmta_rule.cmta_code =:cmta_code";
        bsSpcCmtaRuleModel.setBaseSelectSql(bsSpcCmtaRuleSql);
        add(bsSpcCmtaRuleModel);
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        // Only deletes are handled here; inserts and updates pass through unchanged.
        boolean isDelete = "delete".equals(event.getUpdateType());
        if (isDelete) {
            //删除sub,sub_dt表数据,无需做delete操作
            if (event.getModel() == getModel("bs_spc_smta_sub") || event.getModel() == getModel("bs_spc_smta_sub_dt")) {
                event.setApplied(true);
            } else if ("bs_spc_cmta".equals(event.getModel().getModelCode())) {//删除Cmta时更新bs_spc_smta中crt_cc_type
                //判断状态
                DataRow delP = DataRowImpl.create();
                // A delete row carries its key in old_ prefixed columns, so those values are
                // copied into plain org_code and cmta_code to look up the stored cmta.
                delP.setObject("org_code", row.getObject("old_org_code"));
                delP.setObject("cmta_code", row.getObject("old_cmta_code"));
                DataRow dataRow = checkHelper.checkData("bs_spc_cmta", delP, 1L);
                // The status check runs before the smta is touched, so a refused delete leaves
                // crt_cc_type as it was.
                checkHelper.checkStat(dataRow, "cmta_code", "cmta_stat", new int[]{0, 1});

                //更新smta的crt_cc_type
                DataRow smtaRow = checkHelper.checkData("bs_spc_smta", dataRow, 1L);
                int cmtaType = dataRow.getInt("cc_type");
                String crtCmtaType = smtaRow.getString("crt_cc_type");
                List<String> strList = new ArrayList<>();
                // Every entry equal to this cc_type is dropped, including duplicates, and the rest
                // keep their order. For example, crt_cc_type "1,2,3" with cc_type 2 becomes "1,3",
                // and "2" alone becomes an empty string.
                String[] split = crtCmtaType.split(",");
                for (String type : split) {
                    if (!type.equals(String.valueOf(cmtaType))) {
                        strList.add(type);
                    }
                }
                DataRow updateSpcSmta = DataRowImpl.create();
                updateSpcSmta.setObject("crt_cc_type", String.join(",", strList));
                // The value just read is sent as old_crt_cc_type next to the old key columns, the
                // same old_ convention the delete row uses for its key.
                updateSpcSmta.setObject("old_crt_cc_type", smtaRow.getObject("crt_cc_type"));
                updateSpcSmta.setObject("old_org_code", smtaRow.getObject("org_code"));
                updateSpcSmta.setObject("old_smta_code", smtaRow.getObject("smta_code"));
                // This update is issued inside beforeUpdateRow, so it runs before the cmta delete
                // goes ahead.
                masterDaoHelper.updateTable("bs_spc_smta", updateSpcSmta);
            }

        }
    }

    @Override
    protected void afterSelect(final SelectParams selectParams, final DataRow fixedParams, final DataTable dataTable) {
        final String model = selectParams.getSelectModel();
        // Only the "complete" select model is post-processed; other selects return the table as
        // loaded. Only the first row is read, so this select must return at least one row.
        if ("complete".equals(model)) {
            DataRow dataRow = dataTable.get(0);
            //修改抽样数据
            DataTable subDtTable = dataRow.getObject("bs_spc_smta_sub_dt", DataTable.class);
            //去除尾零
            subDtTable.forEach(row -> {
                // Stripping sets each value's scale to its significant decimals, so 10.250 becomes
                // 10.25. That scale later decides the unit a and the scale of the bin width.
                row.setObject("samp_value", row.getNumeric("samp_value").stripTrailingZeros());
            });

            //构建bsSpcSmtaSubDt
            DataTable bsSpcSmtaSubDt = new DataTable();

            DataTable subTable = dataRow.getObject("bs_spc_smta_sub", DataTable.class);
            // Builds one output row per subgroup, copying the audit fields from the subgroup. Each
            // matching sample goes into a column named by its 1-based position, so seq 3 with
            // samples 10.1 and 10.3 gets "1" = 10.1 and "2" = 10.3.
            for (DataRow subRow : subTable.getRows()) {
                long seq = subRow.getLong("seq");
                DataRowImpl dtRow = new DataRowImpl();
                dtRow.setObject("seq", seq);
                dtRow.setObject("remark", subRow.getObject("remark"));
                dtRow.setObject("created_by", subRow.getObject("created_by"));
                dtRow.setObject("created_name", subRow.getObject("created_name"));
                dtRow.setObject("created_date", subRow.getObject("created_date"));
                dtRow.setObject("updated_by", subRow.getObject("updated_by"));
                dtRow.setObject("updated_name", subRow.getObject("updated_name"));
                dtRow.setObject("updated_date", subRow.getObject("updated_date"));

                // Samples are matched to subgroups by seq alone, and the column order follows the
                // order in which the sub_dt rows were loaded.
                List<DataRowImpl> subDtList = subDtTable.stream().filter(row -> row.getLong("seq") == seq).collect(Collectors.toList());
                for (int i = 1; i <= subDtList.size(); i++) {
                    DataRowImpl subDtRow = subDtList.get(i - 1);
                    String key = String.valueOf(i);
                    dtRow.setObject(key, subDtRow.getObject("samp_value"));
                }
                bsSpcSmtaSubDt.add(dtRow);
            }


            // With no samples, the pivot and an empty graph list are still returned. Returning
            // here also keeps the min and max lookups below from running on an empty stream, where
            // get() would throw.
            if (subDtTable.isEmpty()) {
                dataRow.setObject("par_graph_data", new ArrayList<Map<String, BigDecimal>>());
                // Removing the key before setting it replaces the loaded sample table with the
                // pivot under the same name.
                dataRow.remove("bs_spc_smta_sub_dt");
                dataRow.setObject("bs_spc_smta_sub_dt", bsSpcSmtaSubDt);
                return;
            }

            //过程能力图
            //由抽样次数计算分组数k
            long sampCount = dataRow.getLong("samp_count");
            // k is 1 + 3.32 × log10(samp_count), rounded up, where samp_count comes from the smta
            // header and not from the number of loaded samples. For example, samp_count 100 gives
            // 1 + 6.64 = 7.64, which rounds up to 8 bins.
            double logSampCount = Math.log10(sampCount);
            BigDecimal k = NumberUtils.add(BigDecimal.ONE,
                    NumberUtils.multiply(new BigDecimal[]{NumberUtils.multiply(new BigDecimal("3.32"), logSampCount)}));
            k = k.setScale(0, RoundingMode.UP);
            // Min and max are taken over every sample across all subgroups.
            BigDecimal minSampValue = subDtTable.stream().min(Comparator.comparing(sampRow -> sampRow.getNumeric("samp_value"))).get().getNumeric("samp_value");
            BigDecimal maxSampValue = subDtTable.stream().max(Comparator.comparing(sampRow -> sampRow.getNumeric("samp_value"))).get().getNumeric("samp_value");

            BigDecimal r = NumberUtils.subtract(maxSampValue, minSampValue);
            // The scale used is the largest among the samples, so 9.8 and 10.25 give 2. calculateA
            // on the same samples gives the unit 0.01.
            BigDecimal maxSampValue2 = subDtTable.stream().max(Comparator.comparing(sampRow -> sampRow.getNumeric("samp_value").scale())).get().getNumeric("samp_value");
            int scale = maxSampValue2.scale();
            //计算小数位转换成a
            BigDecimal aMinUnit = calculateA(subDtTable);
            // The bin width h is the range plus the unit a, divided by k, rounded up to the largest
            // sample scale so that k bins still reach the maximum. For example, min 9.8, max 10.4
            // and k 8 give 0.7 / 8 = 0.0875, which rounds up to 0.1.
            BigDecimal h = NumberUtils.divide(NumberUtils.add(r, aMinUnit), k).setScale(scale, RoundingMode.UP);
            //最小值
            BigDecimal min = NumberUtils.subtract(minSampValue, NumberUtils.divide(aMinUnit, 2));

            //计算直方图元素
            //数据集分族
            List<Map<String, BigDecimal>> dsGroup = new ArrayList<>(16);
            // The first bin starts half a unit below the smallest sample, so 9.8 with unit 0.1
            // gives 9.75 and the lowest value falls inside the bin rather than on its edge. Each
            // later bin starts where the previous one ends.
            BigDecimal currentMin = min;
            BigDecimal currentMax = NumberUtils.add(min, h);
            // Exactly k bins are built, covering min up to min + k × h. With the example above,
            // 9.75 + 8 × 0.1 = 10.55, which passes the maximum of 10.4.
            for (int i = 0; i < k.intValue(); i++) {
                Map<String, BigDecimal> group = new HashMap<>(16);
                group.put("min", currentMin);
                group.put("max", currentMax);

                //最小值<=x值<=最大值的数据个数
                int count = count(subDtTable, currentMin, currentMax);
                // The count is stored as a BigDecimal so that min, max and count share one value
                // type in the graph maps.
                group.put("count", new BigDecimal(count));
                dsGroup.add(group);
                currentMin = currentMax;
                currentMax = NumberUtils.add(currentMax, h);
            }
            // Only trailing empty bins are trimmed; empty bins at the start or in the middle stay,
            // so the graph can hold fewer than k bins.
            removeTrailingZeroCounts(dsGroup);

            //过程能力图数据
            dataRow.setObject("par_graph_data", dsGroup);
            dataRow.remove("bs_spc_smta_sub_dt");
            dataRow.setObject("bs_spc_smta_sub_dt", bsSpcSmtaSubDt);
        }
    }

    /**
     * 从尾部倒序遍历，从列表中删除连续尾部的零值项
     * 该方法用于移除列表末尾连续的部分，这些部分的'count'属性值为0
     * 当遇到非零值或者到达列表头部时，遍历停止
     *
     * @param list 包含Map的列表，其中Map包含字符串键和BigDecimal值如果列表为null或者空，方法将直接返回
     */
    private void removeTrailingZeroCounts(List<Map<String, BigDecimal>> list) {
        // 检查列表是否为空或没有元素
        if (list == null || list.isEmpty()) {
            return;
        }
        // 从列表末尾开始遍历
        ListIterator<Map<String, BigDecimal>> iterator = list.listIterator(list.size());
        // 从后向前遍历列表，检查每个元素
        while (iterator.hasPrevious()) {
            // 获取当前迭代器位置的前一个元素
            Map<String, BigDecimal> map = iterator.previous();
            // 获取map中键为"count"的值
            BigDecimal count = map.get("count");
            // 如果count值不为null且等于0，则删除；否则停止遍历
            if (count != null && NumberUtils.equal(count, 0)) {
                // 如果符合条件，删除当前迭代器位置的元素
                iterator.remove();
            } else {
                // 遇到非零值时，停止遍历
                break;
            }
        }
    }

    /**
     * 计算数据集中在指定范围内的元素数量
     *
     * @param subDtTable 数据表，包含需要计数的数据
     * @param min        范围的最小值，数据必须大于或等于此值
     * @param max        范围的最大值，数据必须小于或等于此值
     * @return 返回在指定范围内的元素数量
     */
    private int count(DataTable subDtTable, BigDecimal min, BigDecimal max) {
        // 将数据表中的值转换为列表
        List<BigDecimal> decimalList = subDtTable.stream().map(row -> row.getNumeric("samp_value")).collect(Collectors.toList());
        // 初始化计数器
        int count = 0;
        // 遍历所有值，计数在范围内的元素
        for (BigDecimal sampValue : decimalList) {
            if (NumberUtils.greaterEqual(sampValue, min) && NumberUtils.lessEqual(sampValue, max)) {
                count++;
            }
        }
        return count;
    }


    /**
     * Finds the smallest step the samples are recorded in. It returns 1 when every sample is
     * whole, and otherwise one unit in the last place of the most precise sample, so 9.8 and 10.25
     * give 0.01.
     */
    private BigDecimal calculateA(DataTable subDtTable) {
        List<BigDecimal> decimalList = subDtTable.stream().map(row -> row.getNumeric("samp_value")).collect(Collectors.toList());
        //判断是否都是整数
        boolean allIntegers = true;
        //最多小数位数
        int maxDecimalPlaces = 0;

        for (BigDecimal sampValue : decimalList) {
            // Each sample is rebuilt from its NumberUtils.toStr form, so the scale read below is
            // the scale of that string.
            String s = NumberUtils.toStr(sampValue);
            BigDecimal value = new BigDecimal(s);
            // BigDecimal.equals compares scale as well as value, so 12 passes, while 12.5 rounds
            // to 13 and marks the set as not all integers.
            if (!value.setScale(0, RoundingMode.HALF_UP).equals(value)) {
                allIntegers = false;
            }
            int decimalPlaces = value.scale();
            if (decimalPlaces > maxDecimalPlaces) {
                maxDecimalPlaces = decimalPlaces;
            }
        }
        if (allIntegers) {
            return BigDecimal.ONE;
        } else {
            // maxDecimalPlaces 2 gives 10^2 = 100 and a unit of 1/100 = 0.01; the rounding of the
            // division is left to NumberUtils.divide.
            BigDecimal pow = BigDecimal.TEN.pow(maxDecimalPlaces);
            return NumberUtils.divide(BigDecimal.ONE, pow);
        }
    }

    /**
     * 获取BS SPC规则列表
     * <p>
     * 该方法接收一个包含组织代码的参数对象，返回该组织下spc_data_type为1且有效的BS SPC规则列表
     *
     * @param params 请求体，包含组织代码
     * @return DataTable类型的响应结果，其中包含查询到的BS SPC规则列表
     */
    @ResponseBody
    @RequestMapping(value = "/getBsSpcRuleList", method = RequestMethod.POST)
    public DataTable getBsSpcRuleList(@RequestBody Params params) {
        // 检查请求体中是否包含组织代码
        checkHelper.checkParams(params, new String[]{"org_code"}, 5L);

        // 定义SQL查询语句，用于获取BS SPC规则列表
        String sql = "select bs_spc_rule.*,ims_message.msg_value as rtemp_desc_value \n" +
                "from bs_spc_rule \n" +
                "left join bs_spc_rtemp on bs_spc_rule.rtemp_code = bs_spc_rtemp.rtemp_code\n" +
                "left join ims_message on bs_spc_rtemp.rtemp_desc_key = ims_message.msg_key and ims_message.locale_code = :locale_code\n" +
                "where bs_spc_rule.org_code=:org_code and bs_spc_rule.spc_data_type=1 and bs_spc_rule.is_valid='y'";

        // 在请求体中添加用户区域代码
        params.setString("locale_code", requestHelper.getLocaleCode());

        // 执行SQL查询并返回结果
        return masterDaoHelper.select(sql, params);
    }

    /**
     * 获取默认的Cmta规则列表
     * <p>
     * 该方法接收一个包含查询参数的Params对象，根据组织代码和Cmta代码查询并返回相应的规则代码列表
     *
     * @param params 包含组织代码和Cmta代码的查询参数对象
     * @return 返回一个包含默认Cmta规则代码的列表
     */
    @ResponseBody
    @RequestMapping(value = "/getDefaultCmtaRule", method = RequestMethod.POST)
    public List<String> getDefaultCmtaRule(@RequestBody Params params) {
        // 检查请求参数中是否包含组织代码和Cmta代码
        checkHelper.checkParams(params, new String[]{"org_code", "cmta_code"}, 5L);

        // 定义SQL查询语句，用于获取指定组织代码和Cmta代码下的所有规则代码
        String sql = "select distinct bs_spc_cmta_rule.spc_rule_code from bs_spc_cmta_rule \n" +
                "where bs_spc_cmta_rule.org_code=:org_code and bs_spc_cmta_rule.cmta_code=:cmta_code";

        // 执行SQL查询，并将结果转换为DataTable对象
        DataTable select = masterDaoHelper.select(sql, params);

        // 将查询结果转换为字符串列表，并返回
        return select.stream().map(row -> row.getString("spc_rule_code")).collect(Collectors.toList());
    }

    /**
     * 保存SPC规则请求参数
     * 该方法接收一个包含SPC规则信息的Params对象，并进行必要的参数检查和验证
     * 如果参数满足条件，将调用bsSpcCommonService来处理规则数据
     *
     * @param params 包含SPC规则信息的请求参数对象
     */
    @ResponseBody
    @RequestMapping(value = "/save", method = RequestMethod.POST)
    public void save(@RequestBody Params params) {
        // 检查请求参数中是否包含所有必要的字段
        checkHelper.checkParams(params,
                new String[]{"org_code", "cmta_code", "smta_code", "spec_type","cc_type", "ds_spc_rule_table"},
                5L);

        // 检查CMTA表中是否存在该数据
        DataRow dataRow = checkHelper.checkData("bs_spc_cmta", params, 1L);
        // 检查CMTA状态是否有效
        checkHelper.checkStat(dataRow,"cmta_code","cmta_stat",new int[]{0, 1});
        // 获取SPEC类型
        int specType = params.getInt("spec_type");
        // 获取规则数据表
        DataTable ruleTable = params.getObject("ds_spc_rule_table", DataTable.class);

        // 如果规则数据表不为空且规格类型为1，则调用bsSpcCommonService处理规则数据
        if (ruleTable.isNotEmpty() && specType == 1) {
            // The whole params, including ds_spc_rule_table, goes to the service. When the table
            // is empty or spec_type is not 1, save only runs the checks above and writes nothing.
            bsSpcCommonService.cmtaRuleHandle(params);
        }

    }
}
