package com.renvevex.ims.fa.core.pda.handlers;

import com.renvevex.ims.fa.core.pda.util.BaseComponent;

/**
 * 组件转换器抽象类
 *
 */
public abstract class AbstractComponentHandler {
    /**
     * 构建组件核心实现方法
     * @return
     */
    public abstract BaseComponent build();

    /**
     * 获取组件本身数据类型
     * @return 数据类型
     */
    public abstract String getFormat();
}
