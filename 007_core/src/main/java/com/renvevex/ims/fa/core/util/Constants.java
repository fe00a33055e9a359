package com.renvevex.ims.fa.core.util;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/**
 * 常用的常量类
 * 
 * 该类包含系统内很多常量定义，一部分常量用于标识请求内容和操作结果，一部分定义用于系统展示使用。
 *
 */
public class Constants {

    /**
     * 系统平台版本
     */
    public static final String PLATFORM_VERSION = "6.5.7";

    /**
     * 系统空字符串标识
     */
    public static final String NULL_STR = ".";

    /**
     * 系统特殊字符串标识
     */
    public static final String SPECIAL_STR_VALUE = "-";

    /**
     * 字段值分割标识
     */
    public static final String VALUE_SEPARATOR = ",";

    /**
     * 空数据的JSON值
     */
    public static final String NULL_JSON_STR = "{}";

    // 请求Token的名称
    public static final String ACCESS_TOKEN = "access_token";

    // 刷新Token的名称
    public static final String REFRESH_TOKEN = "refresh_token";

    // 客户端时区
    public static final String TIME_ZONE = "time_zone";

    // 管理员用户编码
    public static final String ADMIN_USER_CODE = "admin";

    // 系统用户编码
    public static final String SYSTEM_USER_CODE = "system";

    // 默认组织编码
    public static final String DEFAULT_ORG_CODE = "001";

    // 游客权限用户编码
    public static final String GUEST_USER_CODE = "guest";

    /**
     * 更新类型编码
     */
    public static final String UPDATE_TYPE_COLUMN = "_update_type_";

    /**
     * 导入类型编码
     */
    public static final String IMPORT_TYPE_COLUMN = "_import_type_";

    /**
     * 该字段用于设置选择器测试的中间字段。
     */
    public static final String SELECTOR_TEST_COLUMN = "_selector_test_";

    /**
     * 增量菜单编码
     */
    public static final String MENU_CODE_COLUMN = "_menu_code_";

    /**
     * 业务编码
     */
    public static final String AUTHORITY_CODE_COLUMN = "_authority_code_";

    // 错误代码字段
    public static final String ERROR_CODE_COLUMN = "_error_code_";

    // 错误信息字段
    public static final String ERROR_MESSAGE_COLUMN = "_error_message_";

    // 警告信息字段
    public static final String WARNING_MESSAGE_COLUMN = "_warning_message_";

    // 信息字段
    public static final String INFO_MESSAGE_COLUMN = "_info_message_";

    // 组织编码字段
    public static final String ORG_CODE_COLUMN = "org_code";

    // 旧字段前缀字段
    public static final String OLD_COLUMN_PREFIX = "old_";

    // 字段检查类型字段
    public static final String CHECK_TYPE = "check_type";

    // 系统字段标签前缀
    public static final String COLUMN_PREFIX = "column.";

    // 业务字段标签前缀
    public static final String MODEL_NAME_KEY = "model_name_key.";

    // 应用临时目录全路径
    public static final String APP_TMP_DIR =
            System.getProperty("java.io.tmpdir") + File.separator + System.getProperty("user.name") + File.separator
                    + "imsv6";

    // 应用目录
    public static final String APP_USER_DIR = System.getProperty("user.dir");

    // 对象JSON值字段
    public static final String OBJECT_JSON_STR = "object_json_str";

    // UTF编码定义
    public static final String UTF_8_CHARSET = "UTF-8";

    // 申请用户使用仓库权限
    public static final String APPLY_USER_STORE_POWER = "apply_user_store_power";

    // 申请用户使用产品方案的权限
    public static final String APPLY_USER_PL_POWER = "apply_user_pl_power";

    // 申请用户使用物料的权限
    public static final String APPLY_USER_MTRL_POWER = "apply_user_mtrl_power";

    // 组织的权限列表字段
    public static final String ORG_POWER_LIST = "org_power_list";

    // 统计方式中的values_in表示元素赋值
    public static final String STAT_VALUES_IN = "_stat_values_in_";

    // 统计方式中的values_not表示元素赋值
    public static final String STAT_VALUES_NOT = "_stat_values_not_";

    // HTTP的头部客户端类型参数
    public static final String HTTP_HEAD_CLIENT_TYPE = "client_type";

    // HTTP的头部客户端名称参数
    public static final String HTTP_HEAD_CLIENT_NAME = "client_name";

    /**
     * 设置集合初始化长度
     */
    public static final int SET_INITIAL_SIZE = 16;

    /**
     * CMD 指令命令
     */
    // 强制执行指令
    public static final String FORCE_CMD = "force";

    /**
     * 客户端核心代码所在的包名
     */
    public static final String CLIENT_CORE_PACKAGE_NAME = "com.renvevex.ims.cs"; // 客户端核心代码包名

    /**
     * 服务端核心代码所在的包名
     */
    public static final String SERVER_CORE_PACKAGE_NAME = "com.renvevex.ims.fa.web"; // 服务端核心代码包名

    /**
     * 客户端自定义对象所在的包名
     */
    public static final String CUSTOM_CLIENT_PACKAGE_NAME = "com.renvevex.ims.custom.client"; // 客户端自定义代码包名

    /**
     * 用于标识HTTP请求命令的ID
     */
    public static final String COMMAND_ID = "__command_id__";

    /**
     * 引用其它请求的命令ID
     */
    public static final String REF_COMMAND_ID = "__ref_command_id__";

    /**
     * 消息类型字段
     */
    public static final String DEV_MESSAGE_TYPE = "__dev_message_type__";

    /**
     * 预设系统编码
     */
    public static final Collection<String> PRESET_SYSTEM_LIST = Arrays.asList("bs", "sup", "wms", "qc", "mes", "eam", "iot",
            "smt", "mas", "pcb", "pls", "sts", "system");

}
