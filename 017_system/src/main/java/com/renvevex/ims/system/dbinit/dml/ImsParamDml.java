/*
 * Builds the default system parameter list: the constructor creates one ParamDto per setting and
 * passes each one to the inherited add method, in the order written. Each entry gets a key and
 * display name, a description, a seq number, a default value held as a string, a control type and
 * a group code. The control types are number, bool, textbox, password and combox, and the group
 * codes include currency, security, imports, export, email, im, atts, iot_atts, mes_atts and
 * synanet_ai. Number entries also get a ParamRuleDto with minimum and maximum bounds, and combox
 * entries get code-to-label pairs.
 */
package com.renvevex.ims.system.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.web.util.BaseImsParamDml;
import com.renvevex.ims.fa.web.util.ParamDto;
import com.renvevex.ims.fa.web.util.ParamRuleDto;

/**
 * The class has no fields of its own and all the work runs in the constructor, so creating an
 * instance is what produces the parameter list.
 */
@DbMetaData
public class ImsParamDml extends BaseImsParamDml {

    /**
     * 实体类中定义的DML脚本
     */
    public ImsParamDml() {

        // One variable is reused for every entry. Each block creates a fresh ParamDto, finishes
        // all its setters and then calls add before the variable is reassigned, so no statement
        // touches an entry after it has been added.
        ParamDto paramDto = null;

        // #########参数分组： 系统管理############

        paramDto = new ParamDto("query_max_record_count", "单次查询记录的上限数");
        paramDto.setParmDesc("允许单次查询的最大记录数，取值范围 [100000 ~ 300000]");
        paramDto.setSeq(10);
        // Defaults are strings even for numeric entries. Every numeric default in this constructor
        // lies inside its own min and max: here 200000 sits between 100000 and 300000.
        paramDto.setParamValue("200000");
        paramDto.setParamControlType("number");

        // The group code for this 系统管理 block is the literal "currency", used as it stands by all
        // eight entries of the block.
        paramDto.setParamTypeCode("currency"); // 系统管理
        // Every number rule here is built with "n" and 0. The first argument is "y" only for
        // email_port and for the base path and white list entries. The second argument is nonzero
        // only on the textbox, password and combox entries that carry a rule.
        paramDto.setParamRuleDto(new ParamRuleDto("n", 0));
        // getParamRuleDto is called only after setParamRuleDto, so the bounds land on the rule
        // object just created for this entry. Minimums are written as int literals and maximums as
        // double literals throughout.
        paramDto.getParamRuleDto().setMinValue(100000);
        paramDto.getParamRuleDto().setMaxValue(300000.0);

        add(paramDto);

        paramDto = new ParamDto("max_web_page", "WEB端允许同时打开菜单的上限数");
        paramDto.setParmDesc("允许同时打开的菜单数,范围[10 ~ 30]");
        paramDto.setSeq(15);
        paramDto.setParamValue("20");
        paramDto.setParamControlType("number");

        paramDto.setParamTypeCode("currency"); // 系统管理
        paramDto.setParamRuleDto(new ParamRuleDto("n", 0));
        paramDto.getParamRuleDto().setMinValue(10);
        paramDto.getParamRuleDto().setMaxValue(30.0);

        add(paramDto);

        paramDto = new ParamDto("max_pda_page", "移动端允许同时打开菜单的上限数");
        paramDto.setParmDesc("允许同时打开的菜单数,范围[10 ~ 20]");
        paramDto.setSeq(20);
        // The default of 10 equals the minimum, so this entry starts at the lowest value its rule
        // allows, while max_web_page starts mid-range at 20 of [10, 30].
        paramDto.setParamValue("10");
        paramDto.setParamControlType("number");

        paramDto.setParamTypeCode("currency"); // 系统管理
        paramDto.setParamRuleDto(new ParamRuleDto("n", 0));
        paramDto.getParamRuleDto().setMinValue(10);
        paramDto.getParamRuleDto().setMaxValue(20.0);

        add(paramDto);

        paramDto = new ParamDto("self_org_permission", "默认拥有自已组织的数据权限");
        paramDto.setParmDesc("用户默认拥有用户所在组织的数据权限");
        paramDto.setSeq(25);
        // Bool entries store "y" or "n" strings rather than true or false, and none of them
        // carries a ParamRuleDto.
        paramDto.setParamValue("y");
        paramDto.setParamControlType("bool");

        paramDto.setParamTypeCode("currency"); // 系统管理
        add(paramDto);

        paramDto = new ParamDto("enable_menu_statistics", "记录功能菜单的使用次数");
        paramDto.setParmDesc("");
        paramDto.setSeq(35);
        paramDto.setParamValue("y");
        paramDto.setParamControlType("bool");

        paramDto.setParamTypeCode("currency"); // 系统管理
        add(paramDto);

        paramDto = new ParamDto("ajax_timeout", "前端请求超时上限（秒）");
        paramDto.setParmDesc("范围[60 ~ 180]");
        paramDto.setSeq(40);
        // The default of 60 equals the lower bound, leaving the range [60, 180] open only upward.
        paramDto.setParamValue("60");
        paramDto.setParamControlType("number");

        paramDto.setParamTypeCode("currency"); // 系统管理
        paramDto.setParamRuleDto(new ParamRuleDto("n", 0));
        paramDto.getParamRuleDto().setMinValue(60);
        paramDto.getParamRuleDto().setMaxValue(180.0);

        add(paramDto);

        paramDto = new ParamDto("sys_expiration_rem_days", "系统到期提醒前置天数");
        paramDto.setParmDesc("范围[6 ~ 60]");

        paramDto.setSeq(45);
        paramDto.setParamValue("30");
        paramDto.setParamControlType("number");

        paramDto.setParamTypeCode("currency"); // 系统管理
        paramDto.setParamRuleDto(new ParamRuleDto("n", 0));
        paramDto.getParamRuleDto().setMinValue(6);
        paramDto.getParamRuleDto().setMaxValue(60.0);

        add(paramDto);

        paramDto = new ParamDto("sys_bi_url","BI服务端地址");
        paramDto.setParmDesc("多个地址用英文“,”分隔，格式为：host=URL，如：xxx.xxx.xxx.xxx=http://xxx.xxx.xxx.xxx:xxx");
        paramDto.setSeq(55);
        // This is free text with an empty default and no rule, so the host=URL list format given
        // in the description is not checked by anything in this constructor.
        paramDto.setParamValue("");
        paramDto.setParamControlType("textbox");

        paramDto.setParamTypeCode("currency"); // 系统管理
        add(paramDto);

        // #########参数分组： 安全设置############
        paramDto = new ParamDto("token_secret_key","令牌密钥");
        paramDto.setParmDesc("");

        paramDto.setSeq(10);
        // This is the only default computed at run time instead of written as a literal:
        // UUID_HELPER.next() is evaluated each time the constructor runs, and its result becomes
        // the stored value.
        paramDto.setParamValue(UUID_HELPER.next());
        paramDto.setParamControlType("password");

        paramDto.setParamTypeCode("security"); // 安全设置
        // This password-type entry carries a rule built with "n" and 20, the same arguments used
        // for user_default_pass below.
        paramDto.setParamRuleDto(new ParamRuleDto("n", 20));

        add(paramDto);

        paramDto = new ParamDto("access_token_expire","访问令牌时长（秒）");
        paramDto.setParmDesc("超过此时长令牌失效，取值范围 [300 ~ 7200]");

        paramDto.setSeq(20);
        // In seconds the bounds are 5 minutes (300) to 2 hours (7200), and the default of 1800 is
        // 30 minutes.
        paramDto.setParamValue("1800");
        paramDto.setParamControlType("number");

        paramDto.setParamTypeCode("security"); // 安全设置
        paramDto.setParamRuleDto(new ParamRuleDto("n", 0));
        paramDto.getParamRuleDto().setMinValue(300);
        paramDto.getParamRuleDto().setMaxValue(7200.0);

        add(paramDto);

        paramDto = new ParamDto("refresh_token_expire","刷新令牌时长（秒）");
        paramDto.setParmDesc("超过此时长需要重新登录,取值范围 [10800 ~ 2592000]");

        paramDto.setSeq(30);
        // The bounds span 3 hours (10800 s) to 30 days (2592000 s). The default of 34560 s is 9.6
        // hours, well inside them and longer than the access token's 1800 s default.
        paramDto.setParamValue("34560");
        paramDto.setParamControlType("number");

        paramDto.setParamTypeCode("security"); // 安全设置
        paramDto.setParamRuleDto(new ParamRuleDto("n", 0));
        paramDto.getParamRuleDto().setMinValue(10800);
        paramDto.getParamRuleDto().setMaxValue(2592000.0);

        add(paramDto);


        paramDto = new ParamDto("user_pass_min_length","用户密码最小长度");
        paramDto.setParmDesc("字符，取值范围 [1 ~ 20]");

        paramDto.setSeq(35);
        // The default of 1 is the rule's minimum, the loosest length this entry allows.
        paramDto.setParamValue("1");
        paramDto.setParamControlType("number");

        paramDto.setParamTypeCode("security"); // 安全设置
        paramDto.setParamRuleDto(new ParamRuleDto("n", 0));
        paramDto.getParamRuleDto().setMinValue(1);
        paramDto.getParamRuleDto().setMaxValue(20.0);

        add(paramDto);

        paramDto = new ParamDto("user_pass_complexity","用户密码规则");
        paramDto.setParmDesc("用户密码复杂度规则");

        paramDto.setSeq(40);
        // The default code must match one of the keys added below with addMapValue (v0 to v4), so
        // changing either side means keeping the two in step.
        paramDto.setParamValue("v0");
        paramDto.setParamControlType("combox");

        paramDto.setParamTypeCode("security"); // 安全设置
        // Combox rules take their size from ColumnDescDef.NAME.getSize() instead of a fixed
        // number, so they follow that column definition if it changes.
        paramDto.setParamRuleDto(new ParamRuleDto("n", ColumnDescDef.NAME.getSize()));

        // The pairs are added in order from v0 to v4, each label naming a stricter mix of
        // character classes than the one before it.
        paramDto.addMapValue("v0","不管控");
        paramDto.addMapValue("v1","数字");
        paramDto.addMapValue("v2","数字+字母");
        paramDto.addMapValue("v3","数字+字母+特殊字符");
        paramDto.addMapValue("v4","数字+大小写字母+特殊字符");

        add(paramDto);

        paramDto = new ParamDto("user_default_pass","初始用户密码");
        paramDto.setParmDesc("若新建用户无指定密码时，使用此值作为用户密码。");

        paramDto.setSeq(45);
        paramDto.setParamValue("123456");
        // This entry uses a textbox control, not password, even though it holds a password value.
        // Its rule matches token_secret_key's "n" and 20.
        paramDto.setParamControlType("textbox");

        paramDto.setParamTypeCode("security"); // 安全设置
        paramDto.setParamRuleDto(new ParamRuleDto("n", 20));

        add(paramDto);

        paramDto = new ParamDto("user_expiration_rem_days","用户及密码过期提醒前置天数");
        paramDto.setParmDesc("取值范围 [3 ~ 30]");

        paramDto.setSeq(50);
        // The default of 6 lies in [3, 30] and is one fifth of sys_expiration_rem_days' default of
        // 30.
        paramDto.setParamValue("6");
        paramDto.setParamControlType("number");

        paramDto.setParamTypeCode("security"); // 安全设置
        paramDto.setParamRuleDto(new ParamRuleDto("n", 0));
        paramDto.getParamRuleDto().setMinValue(3);
        paramDto.getParamRuleDto().setMaxValue(30.0);

        add(paramDto);

        paramDto = new ParamDto("new_old_pass_same","修改密码允许与旧密码相同");
        paramDto.setParmDesc("");

        paramDto.setSeq(55);
        paramDto.setParamValue("y");
        paramDto.setParamControlType("bool");

        paramDto.setParamTypeCode("security"); // 安全设置
        add(paramDto);

        paramDto = new ParamDto("sup_access_whitelist","供应商标签管理系统访问白名单");
        paramDto.setParmDesc("多个IP地址用“,”分隔，为空则不管控");

        paramDto.setSeq(65);
        paramDto.setParamValue("");
        // The empty default is free text with no rule, so the comma-separated IP format is not
        // checked here.
        paramDto.setParamControlType("textbox");

        paramDto.setParamTypeCode("security"); // 安全设置
        add(paramDto);

        paramDto = new ParamDto("con_login_fail_count","允许连续登录失败次数");
        paramDto.setParmDesc("取值范围 [0 ~ 10]，0不管控");

        paramDto.setSeq(70);
        // The minimum is 0 rather than 1 so that the default of 0 passes the rule.
        // con_login_fail_times below also defaults to 0 with a minimum of 0.
        paramDto.setParamValue("0");
        paramDto.setParamControlType("number");

        paramDto.setParamTypeCode("security"); // 安全设置
        paramDto.setParamRuleDto(new ParamRuleDto("n", 0));
        paramDto.getParamRuleDto().setMinValue(0);
        paramDto.getParamRuleDto().setMaxValue(10.0);

        add(paramDto);

        paramDto = new ParamDto("con_login_fail_times","连续登录失败锁定时间（秒）");
        paramDto.setParmDesc("取值范围 [0 ~ 1800]，达到连续登录失败次数后的锁定时间，0不管控");

        paramDto.setSeq(75);
        paramDto.setParamValue("0");
        paramDto.setParamControlType("number");

        paramDto.setParamTypeCode("security"); // 安全设置
        paramDto.setParamRuleDto(new ParamRuleDto("n", 0));
        paramDto.getParamRuleDto().setMinValue(0);
        paramDto.getParamRuleDto().setMaxValue(1800.0);

        add(paramDto);


        paramDto = new ParamDto("enable_sso_login","启用单点登录接口");
        paramDto.setParmDesc("");

        paramDto.setSeq(85);
        // Of the four bool entries, this is the only one whose default is "n".
        paramDto.setParamValue("n");
        paramDto.setParamControlType("bool");

        paramDto.setParamTypeCode("security"); // 安全设置
        add(paramDto);

        // #########参数分组： 导入设置############
        paramDto = new ParamDto("import_max_file_size","导入文件大小的上限值（KB）");
        paramDto.setParmDesc("允许导入文件的最大值，取值范围  [1024 ~ 5120]");

        paramDto.setSeq(10);
        // In KB the bounds are 1 MB (1024) to 5 MB (5120), and the default of 2048 is 2 MB.
        paramDto.setParamValue("2048");
        paramDto.setParamControlType("number");

        paramDto.setParamTypeCode("imports"); // 导入设置
        paramDto.setParamRuleDto(new ParamRuleDto("n", 0));
        paramDto.getParamRuleDto().setMinValue(1024);
        paramDto.getParamRuleDto().setMaxValue(5120.0);

        add(paramDto);

        paramDto = new ParamDto("import_max_record_count","单次导入记录的上限数");
        paramDto.setParmDesc("允许单次导入的最大记录数，取值范围 [1 ~ 30000]");

        paramDto.setSeq(20);
        // The default of 20000 lies below the 30000 maximum, with a minimum of 1.
        paramDto.setParamValue("20000");
        paramDto.setParamControlType("number");

        paramDto.setParamTypeCode("imports"); // 导入设置
        paramDto.setParamRuleDto(new ParamRuleDto("n", 0));
        paramDto.getParamRuleDto().setMinValue(1);
        paramDto.getParamRuleDto().setMaxValue(30000.0);

        add(paramDto);

        // #########参数分组： 导出设置############
        paramDto = new ParamDto("export_compress_limit_size","数据压缩下限值（KB）");
        paramDto.setParmDesc("单一文件的大小超过这个值时将文件压缩后再返回，取值范围 [512 ~ 10240]");

        paramDto.setSeq(10);
        // The threshold runs from 512 KB to 10 MB (10240 KB), and the default of 1024 KB is 1 MB.
        paramDto.setParamValue("1024");
        paramDto.setParamControlType("number");

        paramDto.setParamTypeCode("export"); // 导出设置
        paramDto.setParamRuleDto(new ParamRuleDto("n", 0));
        paramDto.getParamRuleDto().setMinValue(512);
        paramDto.getParamRuleDto().setMaxValue(10240.0);

        add(paramDto);

        paramDto = new ParamDto("export_max_record_count","单次导出记录的上限数");
        paramDto.setParmDesc("允许单次导出的最大记录数，取值范围 [1000 ~ 1048575]");

        paramDto.setSeq(20);
        // The default equals the maximum of 1048575, so raising the default requires raising the
        // max in the same block.
        paramDto.setParamValue("1048575");
        paramDto.setParamControlType("number");

        paramDto.setParamTypeCode("export"); // 导出设置
        paramDto.setParamRuleDto(new ParamRuleDto("n", 0));
        paramDto.getParamRuleDto().setMinValue(1000);
        paramDto.getParamRuleDto().setMaxValue(1048575.0);

        add(paramDto);

        // #########参数分组： 邮件设置############
        paramDto = new ParamDto("email_host","发送邮件服务器地址（SMTP）");
        paramDto.setParmDesc("");

        // The email group's seq starts at 1, unlike the 10 used by the first entry of the earlier
        // groups.
        paramDto.setSeq(1);
        paramDto.setParamValue("");
        paramDto.setParamControlType("textbox");

        paramDto.setParamTypeCode("email"); // 邮件设置
        add(paramDto);

        paramDto = new ParamDto("email_port","端口");
        paramDto.setParmDesc("");

        paramDto.setSeq(5);
        paramDto.setParamValue("25");
        paramDto.setParamControlType("number");

        paramDto.setParamTypeCode("email"); // 邮件设置
        // The rule's first argument is "y" here, unlike the other number entries. The bounds 1 to
        // 65535 cover every valid TCP port, and the default of 25 lies inside them.
        paramDto.setParamRuleDto(new ParamRuleDto("y", 0));
        paramDto.getParamRuleDto().setMinValue(1);
        paramDto.getParamRuleDto().setMaxValue(65535.0);

        add(paramDto);

        paramDto = new ParamDto("email_from","邮件地址");
        paramDto.setParmDesc("");

        paramDto.setSeq(10);
        paramDto.setParamValue("");
        paramDto.setParamControlType("textbox");

        paramDto.setParamTypeCode("email"); // 邮件设置
        add(paramDto);

        paramDto = new ParamDto("email_user","邮件账号");
        paramDto.setParmDesc("");

        paramDto.setSeq(20);
        paramDto.setParamValue("");
        paramDto.setParamControlType("textbox");

        paramDto.setParamTypeCode("email"); // 邮件设置
        add(paramDto);

        paramDto = new ParamDto("email_pass","密码");
        paramDto.setParmDesc("");

        paramDto.setSeq(30);
        paramDto.setParamValue("");
        // The password control type is set without any ParamRuleDto, unlike token_secret_key.
        paramDto.setParamControlType("password");

        paramDto.setParamTypeCode("email"); // 邮件设置
        add(paramDto);

        // #########参数分组： 消息扩展设置############
        paramDto = new ParamDto("param_im_att_st_type","附件存储类型");
        paramDto.setParmDesc("");
        paramDto.setSeq(20);
        // The default "d" must stay one of the two codes added below, "d" or "f".
        paramDto.setParamValue("d");
        paramDto.setParamControlType("combox");

        // The im group is the first of four blocks (im, atts, iot_atts, mes_atts) that each define
        // a storage type combox and a base path entry. Their keys differ by prefix so that all
        // four can coexist.
        paramDto.setParamTypeCode("im"); // 消息设置
        paramDto.setParamRuleDto(new ParamRuleDto("n", ColumnDescDef.NAME.getSize()));

        paramDto.addMapValue("d","数据库");
        paramDto.addMapValue("f","文件系统");

        add(paramDto);

        paramDto = new ParamDto("param_im_att_base_path","附件存储目录");
        paramDto.setParmDesc("");
        paramDto.setSeq(30);
        paramDto.setParamValue("");
        paramDto.setParamControlType("textbox");

        paramDto.setParamTypeCode("im"); // 消息设置
        // The path entry's rule takes "y" and the NAME column size, the same pattern repeated by
        // every base path entry below.
        paramDto.setParamRuleDto(new ParamRuleDto("y", ColumnDescDef.NAME.getSize()));
        add(paramDto);

        paramDto = new ParamDto("param_im_single_max_att_size","单一附件大小的上限值（MB）");
        paramDto.setParmDesc("允许单一附件最大值，取值范围 [1 ~ 50]");

        paramDto.setSeq(40);
        paramDto.setParamValue("10");
        paramDto.setParamControlType("number");

        paramDto.setParamTypeCode("im"); // 消息设置
        paramDto.setParamRuleDto(new ParamRuleDto("n", 0));
        paramDto.getParamRuleDto().setMinValue(1);
        paramDto.getParamRuleDto().setMaxValue(50.0);

        add(paramDto);

        paramDto = new ParamDto("param_im_image_max_att_size","单一图片大小的上限值（MB）");
        paramDto.setParmDesc("允许单一图片最大值，取值范围 [1 ~ 5]");

        paramDto.setSeq(50);
        // The image limit of [1, 5] MB is narrower than the single-attachment limit of [1, 50]
        // just above, and the default of 2 lies inside it.
        paramDto.setParamValue("2");
        paramDto.setParamControlType("number");

        paramDto.setParamTypeCode("im"); // 消息设置
        paramDto.setParamRuleDto(new ParamRuleDto("n", 0));
        paramDto.getParamRuleDto().setMinValue(1);
        paramDto.getParamRuleDto().setMaxValue(5.0);

        add(paramDto);

        // #########参数分组： 业务附件设置############
        paramDto = new ParamDto("param_att_st_type","附件存储类型");
        paramDto.setParmDesc("");
        paramDto.setSeq(1);
        paramDto.setParamValue("d");
        paramDto.setParamControlType("combox");

        // Besides the storage type and base path, this group alone has an attachment count limit
        // and an extension white list.
        paramDto.setParamTypeCode("atts");
        paramDto.setParamRuleDto(new ParamRuleDto("n", ColumnDescDef.NAME.getSize()));

        paramDto.addMapValue("d","数据库");
        paramDto.addMapValue("f","文件系统");

        add(paramDto);

        paramDto = new ParamDto("param_att_base_path","附件存储目录");
        paramDto.setParmDesc("");
        paramDto.setSeq(5);
        paramDto.setParamValue("");
        paramDto.setParamControlType("textbox");

        paramDto.setParamTypeCode("atts");
        paramDto.setParamRuleDto(new ParamRuleDto("y", ColumnDescDef.NAME.getSize()));
        add(paramDto);

        paramDto = new ParamDto("param_doc_max_att_count","单据附件个数上限值");
        paramDto.setParmDesc("允许单据最多可以有多少个附件，取值范围 [1 ~ 50]");

        paramDto.setSeq(10);
        paramDto.setParamValue("5");
        paramDto.setParamControlType("number");

        paramDto.setParamTypeCode("atts");
        paramDto.setParamRuleDto(new ParamRuleDto("n", 0));
        paramDto.getParamRuleDto().setMinValue(1);
        paramDto.getParamRuleDto().setMaxValue(50.0);

        add(paramDto);

        paramDto = new ParamDto("param_single_max_att_size","单一附件大小的上限值（MB）");
        paramDto.setParmDesc("允许单一附件最大值，取值范围 [1 ~ 512]");

        paramDto.setSeq(20);
        // The default of 50 MB sits far below this group's maximum of 512 MB, the widest
        // attachment bound in the constructor.
        paramDto.setParamValue("50");
        paramDto.setParamControlType("number");

        paramDto.setParamTypeCode("atts");
        paramDto.setParamRuleDto(new ParamRuleDto("n", 0));
        paramDto.getParamRuleDto().setMinValue(1);
        paramDto.getParamRuleDto().setMaxValue(512.0);

        add(paramDto);


        paramDto = new ParamDto("param_att_white_list","附件白名单");
        paramDto.setParmDesc("多个扩展名用“,”分隔，如：doc,xls,txt，为空表示不管控");

        paramDto.setSeq(25);
        paramDto.setParamValue("");
        paramDto.setParamControlType("textbox");

        paramDto.setParamTypeCode("atts");
        // The white list uses the same "y" and NAME-size rule as the base path entries. An empty
        // default leaves it free text.
        paramDto.setParamRuleDto(new ParamRuleDto("y", ColumnDescDef.NAME.getSize()));
        add(paramDto);

        paramDto = new ParamDto("param_att_preview_size","附件可预览上限值(MB)");
        paramDto.setParmDesc("超过上限值不允许预览[1~10]");

        paramDto.setSeq(30);
        paramDto.setParamValue("5");
        paramDto.setParamControlType("number");

        paramDto.setParamTypeCode("atts");
        paramDto.setParamRuleDto(new ParamRuleDto("n", 0));
        paramDto.getParamRuleDto().setMinValue(1);
        paramDto.getParamRuleDto().setMaxValue(10.0);
        add(paramDto);


        // #########参数分组： IOT说明书设置############
        paramDto = new ParamDto("param_iot_att_st_type","附件存储类型");
        paramDto.setParmDesc("");
        paramDto.setSeq(1);
        paramDto.setParamValue("d");
        paramDto.setParamControlType("combox");

        // The iot_atts group mirrors atts without the count and white list entries. Its
        // single-attachment maximum is 10 MB, not 512 MB.
        paramDto.setParamTypeCode("iot_atts");
        paramDto.setParamRuleDto(new ParamRuleDto("n", ColumnDescDef.NAME.getSize()));

        paramDto.addMapValue("d","数据库");
        paramDto.addMapValue("f","文件系统");

        add(paramDto);

        paramDto = new ParamDto("param_iot_att_base_path","附件存储目录");
        paramDto.setParmDesc("");
        paramDto.setSeq(5);
        paramDto.setParamValue("");
        paramDto.setParamControlType("textbox");

        paramDto.setParamTypeCode("iot_atts");
        paramDto.setParamRuleDto(new ParamRuleDto("y", ColumnDescDef.NAME.getSize()));
        add(paramDto);

        paramDto = new ParamDto("param_iot_single_max_att_size","单一附件大小的上限值（MB）");
        paramDto.setParmDesc("允许单一附件最大值，取值范围 [1 ~ 10]");

        paramDto.setSeq(20);
        paramDto.setParamValue("5");
        paramDto.setParamControlType("number");

        paramDto.setParamTypeCode("iot_atts");
        paramDto.setParamRuleDto(new ParamRuleDto("n", 0));
        paramDto.getParamRuleDto().setMinValue(1);
        paramDto.getParamRuleDto().setMaxValue(10.0);

        add(paramDto);

        paramDto = new ParamDto("param_iot_att_preview_size","附件可预览上限值(MB)");
        paramDto.setParmDesc("超过上限值不允许预览[1~10]");

        paramDto.setSeq(25);
        paramDto.setParamValue("5");
        paramDto.setParamControlType("number");

        paramDto.setParamTypeCode("iot_atts");
        paramDto.setParamRuleDto(new ParamRuleDto("n", 0));
        paramDto.getParamRuleDto().setMinValue(1);
        paramDto.getParamRuleDto().setMaxValue(10.0);
        add(paramDto);

        // #########参数分组： 知识库设置############
        paramDto = new ParamDto("param_mes_att_st_type","附件存储类型");
        paramDto.setParmDesc("");
        paramDto.setSeq(1);
        paramDto.setParamValue("d");
        paramDto.setParamControlType("combox");

        // The mes_atts group has the same four entries as iot_atts, but its single-attachment
        // maximum is 50 MB.
        paramDto.setParamTypeCode("mes_atts");
        paramDto.setParamRuleDto(new ParamRuleDto("n", ColumnDescDef.NAME.getSize()));

        paramDto.addMapValue("d","数据库");
        paramDto.addMapValue("f","文件系统");

        add(paramDto);

        paramDto = new ParamDto("param_mes_att_base_path","附件存储目录");
        paramDto.setParmDesc("");
        paramDto.setSeq(5);
        paramDto.setParamValue("");
        paramDto.setParamControlType("textbox");

        paramDto.setParamTypeCode("mes_atts");
        paramDto.setParamRuleDto(new ParamRuleDto("y", ColumnDescDef.NAME.getSize()));
        add(paramDto);

        paramDto = new ParamDto("param_mes_single_max_att_size","单一附件大小的上限值（MB）");
        paramDto.setParmDesc("允许单一附件最大值，取值范围 [1 ~ 50]");

        paramDto.setSeq(20);
        // The default of 5 lies in [1, 50], the same default value that iot_atts uses under its
        // tighter bound of 10.
        paramDto.setParamValue("5");
        paramDto.setParamControlType("number");

        paramDto.setParamTypeCode("mes_atts");
        paramDto.setParamRuleDto(new ParamRuleDto("n", 0));
        paramDto.getParamRuleDto().setMinValue(1);
        paramDto.getParamRuleDto().setMaxValue(50.0);

        add(paramDto);

        paramDto = new ParamDto("param_mes_att_preview_size","附件可预览上限值(MB)");
        paramDto.setParmDesc("超过上限值不允许预览[1~10]");

        paramDto.setSeq(25);
        paramDto.setParamValue("5");
        paramDto.setParamControlType("number");

        paramDto.setParamTypeCode("mes_atts");
        paramDto.setParamRuleDto(new ParamRuleDto("n", 0));
        paramDto.getParamRuleDto().setMinValue(1);
        paramDto.getParamRuleDto().setMaxValue(10.0);
        add(paramDto);

        // #########参数分组： 新技术应用中心设置############
        paramDto = new ParamDto("synanet_ai_server","服务器地址");
        // The three synanet_ai entries are free text or password fields with empty defaults and no
        // rules, so the URL shape shown in the description is not checked here.
        paramDto.setParmDesc("示例：http://xxx.xxx.xxx.xxx:xxxx/api/v1/qa/kg_ga?id=xx");

        paramDto.setSeq(1);
        paramDto.setParamValue("");
        paramDto.setParamControlType("textbox");

        paramDto.setParamTypeCode("synanet_ai");
        add(paramDto);

        paramDto = new ParamDto("synanet_ai_user","用户");
        paramDto.setParmDesc("");

        paramDto.setSeq(20);
        paramDto.setParamValue("");
        paramDto.setParamControlType("textbox");

        paramDto.setParamTypeCode("synanet_ai");
        add(paramDto);

        paramDto = new ParamDto("synanet_ai_pass","密码");
        paramDto.setParmDesc("");

        paramDto.setSeq(30);
        paramDto.setParamValue("");
        // Like email_pass, this password field has no ParamRuleDto and starts empty.
        paramDto.setParamControlType("password");

        paramDto.setParamTypeCode("synanet_ai");
        // This is the last add call, so synanet_ai_pass is the final entry in the list this
        // constructor builds.
        add(paramDto);
    }
}
