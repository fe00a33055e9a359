package com.renvevex.ims.fa.core.util;

/*****************************************************
 * 执行接口。
 * @param <V> 输出参数。
*****************************************************/
public interface Executeable<V> {

    /**
     * 执行任务，并返回结果。
     * @return 执行结果
     * @throws Exception 异常
     */
    V execute() throws Exception;

}
