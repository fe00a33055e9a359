package com.renvevex.ims.fa.core.iot.config;

/**
 * IoT 控件常量
 *
 */
public class ControlConstants {

    /**
     * 控件类型字段名称
     */
    public static final String CONTROL_TYPE = "_control_type_";

    /**
     * 消息标识，一般用于向用户提供信息
     */
    public static final String ATTRIBUTE_MSG_KEY = "msgKey";

    /**
     * 是否必填属性名
     */
    public static final String ATTRIBUTE_REQUIRED = "required";

    /**
     * 布尔型控件
     */
    public static final String BOOL_CONTROL = "BoolControl";

    /**
     * 整型控件
     */
    public static final String INTEGER_CONTROL = "IntegerControl";

    /**
     * 长整型控件
     */
    public static final String LONG_CONTROL = "LongControl";

    /**
     * 文本型控件
     */
    public static final String TEXT_CONTROL = "TextControl";

    /**
     * 文件夹型控件
     */
    public static final String DIRECTORY_CONTROL = "DirectoryControl";

    /**
     * 密码型控件
     */
    public static final String PASSWORD_CONTROL = "PasswordControl";

    /**
     * 下拉选择型控件
     */
    public static final String COMBOBOX_CONTROL = "ComboBoxControl";

    /**
     * 时间间隔控件
     */
    public static final String INTERVAL_CONTROL = "IntervalControl";

}
