/*
 * Defines the core module's dictionary values as constants, with each nested static class covering
 * one category and each constant one allowed value. Most values are short lowercase Strings and
 * one class uses ints; nothing here holds state or runs logic, and callers compare codes against
 * these values. The same letter is reused across classes, for example "a" in UserType, LogType,
 * ModelLogMode, JobExcuteSt and ImMsgType, so a code means something only together with its class.
 * Every field is a static final String or int set by a constant expression, so javac inlines the
 * value into any class that reads it, and changing a value means recompiling every user.
 */
package com.renvevex.ims.fa.core.util;

/**
 * 核心模块专用字典
 *
 */
public class CoreColumnType {

    /**
     * Message kind codes; "c" here is also ClientType.CS, OrgType.COMPANY and VersionType.PROJECT,
     * so check which class a stored value belongs to before comparing.
     */
    public static class MsgType {
        public static final String CONST = "c";
        public static final String VARIABLE = "v";
    }

    /**
     * User kind codes; "s" is shared with ModelType.SQL, JobStatus.STOPPED, UpExcuteSt.SUCCESS and
     * ImMsgType.TEXT.
     */
    public static class UserType {
        public static final String INTERACTIVE = "a";
        public static final String SERVICE = "s";
    }

    /**
     * Log category codes; ADD, MODIFY and DELETE use the same letters as ModelLogMode, while LOGIN
     * and EXCEPTION have no counterpart there.
     */
    public static class LogType {
        public static final String LOGIN = "g";
        public static final String ADD = "a";
        public static final String MODIFY = "m";
        public static final String DELETE = "d";
        public static final String EXCEPTION = "e";
    }

    /**
     * Client kind codes, one lowercase letter each and all distinct within this class.
     */
    public static class ClientType {
        public static final String WEB = "w";
        public static final String CS = "c";
        public static final String PDA = "p";
        public static final String JOB = "j";
        public static final String OTHER = "o";
    }

    /**
     * Lowercase system codes; SystemIconCode and SystemName use the same constant names for a
     * matching entry, but the sets differ: STS has no icon constant, SystemIconCode adds CUSTOM,
     * and SystemName adds BI and CL, which have no code here.
     */
    public static class SystemCode {
        public static final String BS = "bs";
        public static final String SUP = "sup";
        public static final String WMS = "wms";
        public static final String QC = "qc";
        public static final String MES = "mes";
        public static final String EAM = "eam";
        public static final String IOT = "iot";
        public static final String SMT = "smt";
        public static final String MAS = "mas";
        public static final String PCB = "pcb";
        public static final String PLS = "pls";
        public static final String SYSTEM = "system";
        public static final String STS = "sts";
    }

    /**
     * Icon class names, all with the "pg-icon-" prefix and not derived from SystemCode values; PLS
     * and PCB hold the same string, as do SYSTEM and CUSTOM, so an icon string alone cannot tell
     * those pairs apart.
     */
    public static class SystemIconCode {
        public static final String BS = "pg-icon-bs";
        public static final String SUP = "pg-icon-gongyingshangmenhu1";
        public static final String WMS = "pg-icon-cangkuguanli";
        public static final String QC = "pg-icon-zhiliangguanli";
        public static final String MES = "pg-icon-MES2";
        public static final String EAM = "pg-icon-EAM1";
        public static final String IOT = "pg-icon-IOT2";
        public static final String SMT = "pg-icon-smt1";
        public static final String MAS = "pg-icon-mas1";
        public static final String PCB = "pg-icon-pcb1";
        public static final String PLS = "pg-icon-pcb1";
        public static final String SYSTEM = "pg-icon-xitongguanli1";
        public static final String CUSTOM = "pg-icon-xitongguanli1";
    }

    /**
     * Display names keyed by the same constant names as SystemCode; BI and CL exist only here.
     */
    public static class SystemName {
        public static final String BS = "制造运营基础平台";
        public static final String SUP = "供应商标签管理系统";

        public static final String WMS = "仓库管理系统";
        public static final String QC = "质量控制系统";

        public static final String MES = "制造执行系统";
        public static final String EAM = "企业资产管理系统";
        public static final String IOT = "设备联网平台";

        public static final String SMT = "电子信息行业套件";
        public static final String MAS = "机加装备行业套件";

        public static final String PCB = "PCB行业套件";
        public static final String PLS = "注塑行业套件";

        public static final String SYSTEM = "工软技术平台";

        public static final String STS = "异构系统集成平台";

        public static final String BI = "交互式BI系统";

        public static final String CL = "云标签管理平台";
    }

    /**
     * Locale codes in language_COUNTRY form with an underscore, the shape Locale.toString() gives
     * for a language plus country, not the hyphenated tag form; entries are not sorted, and
     * several languages appear under more than one country, such as es, fr, pt and zh.
     */
    public static class LocaleCode {
        public static final String NL_BE = "nl_BE";
        public static final String NL_NL = "nl_NL";
        public static final String EN_AU = "en_AU";
        public static final String EN_CA = "en_CA";
        public static final String EN_GB = "en_GB";
        public static final String ET_EE = "et_EE";
        public static final String FI_FI = "fi_FI";
        /**
         * FIL_PH and KAB_DZ carry three-letter language parts, so code that takes a fixed two
         * characters before the underscore would misread them.
         */
        public static final String FIL_PH = "fil_PH";
        public static final String FR_BE = "fr_BE";
        public static final String FR_CH = "fr_CH";
        public static final String FR_FR = "fr_FR";
        public static final String GL_ES = "gl_ES";
        public static final String KA_GE = "ka_GE";
        public static final String DE_DE = "de_DE";
        public static final String DE_CH = "de_CH";
        public static final String CA_ES = "ca_ES";
        public static final String ES_DO = "es_DO";
        public static final String GU_IN = "gu_IN";
        public static final String HE_IL = "he_IL";
        public static final String HI_IN = "hi_IN";
        public static final String HU_HU = "hu_HU";
        public static final String ID_ID = "id_ID";
        public static final String IT_IT = "it_IT";
        public static final String JA_JP = "ja_JP";
        public static final String KAB_DZ = "kab_DZ";
        public static final String KM_KH = "km_KH";
        public static final String KO_KP = "ko_KP";
        public static final String KO_KR = "ko_KR";
        public static final String EN_US = "en_US";
        public static final String AM_ET = "am_ET";
        public static final String AR_SY = "ar_SY";
        public static final String EU_ES = "eu_ES";
        public static final String BN_IN = "bn_IN";
        public static final String BS_BA = "bs_BA";
        public static final String BG_BG = "bg_BG";
        public static final String ZH_HK = "zh_HK";
        public static final String HR_HR = "hr_HR";
        public static final String CS_CZ = "cs_CZ";
        public static final String DA_DK = "da_DK";
        public static final String EL_GR = "el_GR";
        public static final String LO_LA = "lo_LA";
        public static final String LV_LV = "lv_LV";
        public static final String LT_LT = "lt_LT";
        public static final String LB_LU = "lb_LU";
        public static final String MK_MK = "mk_MK";
        public static final String MN_MN = "mn_MN";
        public static final String MY_MM = "my_MM";
        public static final String NB_NO = "nb_NO";
        public static final String PT_AO = "pt_AO";
        public static final String PT_BR = "pt_BR";
        public static final String PL_PL = "pl_PL";
        public static final String PT_PT = "pt_PT";
        public static final String RU_RU = "ru_RU";
        public static final String SR_RS = "sr_RS";
        public static final String SK_SK = "sk_SK";
        public static final String SL_SI = "sl_SI";
        public static final String ES_AR = "es_AR";
        public static final String ES_BO = "es_BO";
        public static final String ES_CL = "es_CL";
        public static final String ES_CO = "es_CO";
        public static final String ES_CR = "es_CR";
        public static final String ES_EC = "es_EC";
        public static final String ES_GT = "es_GT";
        public static final String ES_MX = "es_MX";
        public static final String ES_PA = "es_PA";
        public static final String ES_PE = "es_PE";
        public static final String ES_PY = "es_PY";
        public static final String ES_UY = "es_UY";
        public static final String ES_ES = "es_ES";

        public static final String SV_SE = "sv_SE";
        public static final String TH_TH = "th_TH";
        public static final String TR_TR = "tr_TR";
        public static final String UK_UA = "uk_UA";
        public static final String VI_VN = "vi_VN";
        public static final String TE_IN = "te_IN";
        public static final String ZH_CN = "zh_CN";
        public static final String SQ_AL = "sq_AL";
        public static final String ZH_TW = "zh_TW";
        public static final String FR_CA = "fr_CA";

        /**
         * DEFAULT is an alias for the same constant string as ZH_CN rather than a new value, so
         * comparing DEFAULT with ZH_CN gives true under equals and also under ==, since both are
         * the same interned literal.
         */
        public static final String DEFAULT = ZH_CN;
    }

    /**
     * Menu node kind codes; "w" for WIDGET is also ClientType.WEB.
     */
    public static class MenuType {
        public static final String MENU = "m";
        public static final String MENU_ITEM = "i";
        public static final String WIDGET = "w";
    }

    /**
     * Permission codes written as full lowercase words, unlike the one-letter LogType codes;
     * UNSUBMIT, CLOSEDOC and REPORTMA are single run-together words with no separator.
     */
    public static class AuthorityCode {
        public static final String SHOW = "show";
        public static final String SELECT = "select";
        public static final String ADD = "add";
        public static final String MODIFY = "modify";
        public static final String DELETE = "delete";
        public static final String IMPORT = "import";
        public static final String EXPORT = "export";
        public static final String SUBMIT = "submit";
        public static final String UNSUBMIT = "unsubmit";
        public static final String CONFIRM = "confirm";
        public static final String CLOSEDOC = "closedoc";
        public static final String REPORTMA = "reportma";
    }

    /**
     * Model source kind codes, "t" or "s".
     */
    public static class ModelType {
        public static final String TABLE = "t";
        public static final String SQL = "s";
    }

    /**
     * Environment codes; "t" and "d" are the same letters as ModelType.TABLE and LogType.DELETE.
     */
    public static class AuthType {
        public static final String PRD = "p";
        public static final String TEST = "t";
        public static final String DEV = "d";
    }

    /**
     * Same three letters as the matching LogType entries, so a log mode and a log type compare
     * equal as strings for add, modify and delete.
     */
    public static class ModelLogMode {
        public static final String ADD = "a";
        public static final String MODIFY = "m";
        public static final String DELETE = "d";
    }

    /**
     * Organization level codes; "g" for GROUP matches LogType.LOGIN and ReportType.LIST.
     */
    public static class OrgType {
        public static final String GROUP = "g";
        public static final String COMPANY = "c";
        public static final String PLANT = "p";
    }

    /**
     * ALL and ERROR use the same letters as JobExcuteSt, which adds SUCCESS; this class has no
     * success code.
     */
    public static class UpgradeSt {
        public static final String ALL = "a";
        public static final String ERROR = "e";
    }

    /**
     * Unlike most classes here, the values are full words, and BATCH_EXECUTE contains a space, so
     * a value that has been trimmed or split on whitespace no longer matches it.
     */
    public static class SqlExecuteType {
        public static final String EXECUTE = "execute";
        public static final String BATCH_EXECUTE = "batch execute";
    }

    /**
     * Outcome codes "s" and "e", equal to JobExcuteSt.SUCCESS and JobExcuteSt.ERROR.
     */
    public static class UpExcuteSt {
        public static final String SUCCESS = "s";
        public static final String ERROR = "e";
    }

    /**
     * Lowercase words for the three SQL change verbs; DELETE equals AuthorityCode.DELETE.
     */
    public static class UpdateType {
        public static final String INSERT = "insert";
        public static final String UPDATE = "update";
        public static final String DELETE = "delete";
    }

    /**
     * Two storage kind codes, one letter each.
     */
    public static class AttStType {
        public static final String DB = "d";
        public static final String FILE_SYSTEM = "f";
    }

    /**
     * Two compression flag codes, "n" and "z".
     */
    public static class CompressFlg {
        public static final String NATIVE = "n";
        public static final String ZIP = "z";
    }

    /**
     * Parameter editor control kinds; LISTCOMBOX is the camel-case "listCombox" while the rest are
     * all lowercase, and String.equals is case-sensitive, so "listcombox" would not match it.
     */
    public static class ParamControlType {
        public static final String TEXTBOX = "textbox";
        public static final String BOOL = "bool";
        public static final String PASSWORD = "password";
        public static final String NUMBER = "number";
        public static final String COMBOX = "combox";
        public static final String LISTCOMBOX = "listCombox";
    }

    /**
     * Job run state codes; "s" for STOPPED is the same letter as UpExcuteSt.SUCCESS.
     */
    public static class JobStatus {
        public static final String STOPPED = "s";
        public static final String RUNNING = "r";
    }

    /**
     * Job implementation kinds, written as lowercase words.
     */
    public static class JobImplType {
        public static final String WEBAPI = "webapi";
        public static final String BEAN = "bean";
    }

    /**
     * Adds ALL ("a") to the two codes UpExcuteSt defines, the same letter that UpgradeSt.ALL uses.
     */
    public static class JobExcuteSt {
        public static final String ALL = "a";
        public static final String SUCCESS = "s";
        public static final String ERROR = "e";
    }

    /**
     * OPERATION is an uppercase "O" while QUERY is lowercase, and equals treats it as different
     * from the lowercase "o" of ReportType.OTHER and ClientType.OTHER.
     */
    public static class UiMetaType {
        public static final String QUERY = "q";
        public static final String OPERATION = "O";
    }

    /**
     * LIST uses "g", not "l"; OTHER is "o".
     */
    public static class ReportType {
        public static final String LIST = "g";
        public static final String DETAIL = "d";
        public static final String OTHER = "o";
    }

    /**
     * Project codes share an "ims-" prefix with hyphens, while the SelectorCode values use
     * underscores.
     */
    public static class UpProjectType {
        public static final String SERVER = "ims-server";
        public static final String CLIENT = "ims-client";
        public static final String PDA = "ims-pda";
    }

    /**
     * Parameter group codes, lowercase with underscores; IMPORTS is plural while EXPORT is
     * singular, and EXPORT holds the same string as AuthorityCode.EXPORT.
     */
    public static class ParamTypeCode {
        public static final String CURRENCY = "currency";
        public static final String EXPORT = "export";
        public static final String IMPORTS = "imports";
        public static final String SECURITY = "security";
        public static final String EMAIL = "email";
        public static final String IM = "im";
        public static final String ATTS = "atts";
        public static final String IOT_ATTS = "iot_atts";
        public static final String MES_ATTS = "mes_atts";
        public static final String SYNANET_AI = "synanet_ai";
    }

    /**
     * Parameter keys. The attachment keys carry a "param_" prefix in their values while the others
     * do not, so a key is not always the constant name in lowercase: ATT_ST_TYPE gives
     * "param_att_st_type".
     */
    public static class ParamCode {
        public static final String QUERY_MAX_RECORD_COUNT = "query_max_record_count";

        public static final String TOKEN_SECRET_KEY = "token_secret_key";          // token密钥
        public static final String ACCESS_TOKEN_EXPIRE = "access_token_expire";       // 获取token过期时间
        public static final String REFRESH_TOKEN_EXPIRE = "refresh_token_expire";      // 刷新未用时间

        public static final String IMPORT_MAX_FILE_SIZE = "import_max_file_size";      // 导入最大文件大小
        public static final String IMPORT_MAX_RECORD_COUNT = "import_max_record_count";    // 导入最大大记录数

        public static final String EXPORT_COMPRESS_LIMIT_SIZE = "export_compress_limit_size";// 导出最大压缩文件大小
        public static final String EXPORT_MAX_RECORD_COUNT = "export_max_record_count";   // 导出最大记录数

        public static final String ATT_ST_TYPE = "param_att_st_type";         // 通用附件存储方式
        public static final String ATT_BASE_PATH = "param_att_base_path";        // 通用附件基础路径
        public static final String DOC_MAX_ATT_COUNT = "param_doc_max_att_count";    // 通用附件单记录最大附件数
        public static final String SINGLE_MAX_ATT_SIZE = "param_single_max_att_size";  // 通用附件单附件最大大小
        /**
         * These two keep the PARAM_ prefix in the constant name as well, unlike ATT_ST_TYPE above,
         * yet both spellings lead to the same "param_att_..." key shape.
         */
        public static final String PARAM_ATT_WHITE_LIST = "param_att_white_list";  // 通用附件白名单
        public static final String PARAM_ATT_PREVIEW_SIZE = "param_att_preview_size";  // 通用附件预览最大大小

        public static final String IOT_ATT_ST_TYPE = "param_iot_att_st_type";         // 设备附件存储方式
        public static final String IOT_ATT_BASE_PATH = "param_iot_att_base_path";        // 设备附件基础路径
        public static final String IOT_SINGLE_MAX_ATT_SIZE = "param_iot_single_max_att_size";  // 设备附件单附件最大大小
        public static final String PARAM_IOT_ATT_PREVIEW_SIZE = "param_iot_att_preview_size";  // 设备附件预览最大大小

        public static final String MES_ATT_ST_TYPE = "param_mes_att_st_type";          // MES附件存储方式
        public static final String MES_ATT_BASE_PATH = "param_mes_att_base_path";         // MES附件基础路径
        public static final String MES_SINGLE_MAX_ATT_SIZE = "param_mes_single_max_att_size"; // MES单附件最大大小
        public static final String PARAM_MES_ATT_PREVIEW_SIZE = "param_mes_att_preview_size"; // MES附件预览最大大小

        public static final String MAX_WEB_PAGE = "max_web_page";       // 单场景最大Web页面数
        public static final String MAX_PDA_PAGE = "max_pda_page";       // 单场景最大PDA页面数

        public static final String SELF_ORG_PERMISSION = "self_org_permission";   // 是否仅当前组织拥有权限
        public static final String ENABLE_MENU_STATISTICS = "enable_menu_statistics"; // 是否启用菜单使用统计功能

        public static final String USER_PASS_MIN_LENGTH = "user_pass_min_length";   // 用户密码最小长度
        public static final String USER_PASS_COMPLEXITY = "user_pass_complexity";   // 用户密码复杂度
        public static final String USER_DEFAULT_PASS = "user_default_pass";      // 用户默认密码
        public static final String AJAX_TIMEOUT = "ajax_timeout";           // Ajax超时时间

        public static final String SYS_EXPIRATION_REM_DAYS = "sys_expiration_rem_days";  // 系统过期提醒天数
        public static final String USER_EXPIRATION_REM_DAYS = "user_expiration_rem_days"; // 用户过期提醒天数
        public static final String NEW_OLD_PASS_SAME = "new_old_pass_same";    // 新旧密码是否允许一致

        public static final String SUP_ACCESS_WHITELIST = "sup_access_whitelist";     // 供应商接入白名单

        public static final String CON_LOGIN_FAIL_COUNT = "con_login_fail_count";     // 账号登录失败次数
        public static final String CON_LOGIN_FAIL_TIMES = "con_login_fail_times";     // 账号锁定时间

        public static final String ENABLE_SSO_LOGIN = "enable_sso_login";        // 是否启用单点登录

        public static final String EMAIL_FROM = "email_from";           // 邮件发送发
        public static final String EMAIL_HOST = "email_host";           // 邮件SMTP主机
        public static final String EMAIL_PORT = "email_port";           // 邮件SMTP端口
        public static final String EMAIL_USER = "email_user";           // 邮件账号
        public static final String EMAIL_PASS = "email_pass";           // 邮件密码

        public static final String SYNANET_AI_SERVER = "synanet_ai_server";     // Synanet服务地址
        public static final String SYNANET_AI_USER = "synanet_ai_user";       // Synanet用户名
        public static final String SYNANET_AI_PASS = "synanet_ai_pass";       // Synanet密码

        /**
         * The im block follows the same "param_<kind>_att_..." pattern as the iot and mes blocks
         * but has IM_IMAGE_MAX_ATT_SIZE where those have a preview size key.
         */
        public static final String IM_ATT_ST_TYPE = "param_im_att_st_type";              // im附件存储方式
        public static final String IM_ATT_BASE_PATH = "param_im_att_base_path";          // im附件基础路径
        public static final String IM_SINGLE_MAX_ATT_SIZE = "param_im_single_max_att_size";  // im单个附件最大大小
        public static final String IM_IMAGE_MAX_ATT_SIZE = "param_im_image_max_att_size";  // im大文件最大大小

        public static final String SYS_BI_URL = "sys_bi_url";                      // bi报表系统地址

        /**
         * Value set for the setting keyed by USER_PASS_COMPLEXITY; codes run from "v0" to "v4",
         * and according to their comments each level keeps the earlier requirements and adds one,
         * with v4 splitting letters into upper and lower case.
         */
        public static final class UserPassComplexity {
            public static final String NONE = "v0";         // 无限制
            public static final String DIGIT = "v1";        // 必须包含数字
            public static final String DIGIT_LETTER = "v2"; // 必须数字+字母
            public static final String DIGIT_LETTER_SYMBOL = "v3";  // 必须数字+字母+特殊符号
            public static final String DIGIT_UL_LETTER_SYMBOL = "v4";  // 必须数字+大小写字母+特殊符号
        }
    }

    /**
     * Selector codes, each lowercase with underscores and an "ims_" prefix.
     */
    public static class SelectorCode {
        public static final String IMS_LOCALE = "ims_locale";
        public static final String IMS_ORG = "ims_org";
        public static final String IMS_USER = "ims_user";
        public static final String IMS_SELECTOR = "ims_selector";
        public static final String IMS_SYSTEM = "ims_system";
        public static final String IMS_MENU = "ims_menu";
        public static final String IMS_MODEL = "ims_model";
        public static final String IMS_ROLE = "ims_role";
        public static final String IMS_DEPT = "ims_dept";
        public static final String IMS_JOB = "ims_job";
        public static final String IMS_UI_META = "ims_ui_meta";
        public static final String IMS_UP_PACK = "ims_up_pack";
        public static final String IMS_VERSION = "ims_version";
        public static final String IMS_IM_GROUP = "ims_im_group";
        public static final String IMS_BI_META = "ims_bi_meta";
    }

    /**
     * 功能编码
     */
    public static class FeatureCode {

        // 制造运营基础平台

        public static final String BS_FT001 = "bs_ft001";                      // 工单重新开工时校验工序数量

        // 仓库管理系统

        public static final String WMS_FT001 = "wms_ft001";                    // 打印标签时校验是否重复打印
    }

    /**
     * The only int constants here, HTTP 1 and WEBSOCKET 2, so they are compared with == rather
     * than equals; like ParamCode.UserPassComplexity, the class is declared final.
     */
    public static final class CommandPostMode {
        public final static int HTTP = 1;
        public final static int WEBSOCKET = 2;
    }

    /**
     * Uppercase product codes, unlike the lowercase SystemCode values.
     */
    public static class AuthProductType {
        public final static String MCM = "MCM";
        public final static String MOM = "MOM";
    }

    /**
     * PROJECT is "c", not "p"; "p" belongs to PLATFORM.
     */
    public static class VersionType {
        public final static String PLATFORM = "p";
        public final static String PROJECT = "c";
    }

    /**
     * TEXT is "s" rather than "t", and ATTACHMENT is "a".
     */
    public static class ImMsgType {
        public final static String TEXT = "s";
        public final static String ATTACHMENT = "a";
    }
}
