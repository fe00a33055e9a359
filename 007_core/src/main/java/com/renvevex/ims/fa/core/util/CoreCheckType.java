/*
 * Groups check-type flags into nested classes that extend ParamCheckType, one class per entity.
 * Each flag is a single-bit long starting at 0x0200, so flags can be combined with bitwise OR. The
 * nested classes reuse the same bit values, so a flag's meaning depends on the class it is read
 * from.
 */
package com.renvevex.ims.fa.core.util;

/**
 * 核心的参数检查类型的扩展
 *
 */
public class CoreCheckType {
    public static class ImsUser extends ParamCheckType {
        // 比较参数对象的机构编码字段
        public static final long COMPARE_ORG_CODE = 0x0200;

        // 用户类型为交互用户
        public static final long USER_TYPE_IS_INTERACTIVE = 0x0400;

        // 用户已经过期
        public static final long USER_IS_EXPIRED = 0x0800;

        // 用户是SUP用户
        public static final long USER_IS_SUP = 0x1000;

        // 用户不是SUP用户
        public static final long USER_NOT_SUP = 0x2000;
    }

    /**
     * Uses bits 0x0200 through 0x8000, each exactly once.
     */
    public static class ImsMenu extends ParamCheckType {
        // 菜单编码不能等于自身
        public static final long CT_MENU_CODE_NE_SELF = 0x0200;

        // 菜单类型为菜单项
        public static final long MENU_TYPE_IS_MENU_ITEM = 0x0400;

        // 菜单类型为菜单
        public static final long MENU_TYPE_IS_MENU = 0x0800;

        // 父菜单编码不能等于自身
        public static final long PARENT_MENU_CODE_NE_SELF = 0x1000;

        // 比较系统类型
        public static final long COMPARE_SYSTEM_TYPE = 0x2000;

        // 不是用户收藏的菜单
        public static final long NOT_USER_FAVORITE_MENU = 0x4000;

        // 是授权查询菜单
        public static final long IS_AUTH_MENU = 0x8000;
    }

    public static class ImsSystem extends ParamCheckType {
        // 是授权系统
        public static final long IS_AUTH_SYSTEM = 0x0200;
    }
}
