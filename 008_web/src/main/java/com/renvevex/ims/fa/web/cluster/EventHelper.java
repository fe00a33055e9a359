package com.renvevex.ims.fa.web.cluster;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.web.cluster.util.EventHandler;

/**
 * 事件助手
 */
public interface EventHelper {
    /**
     * 单独窗口发送事件
     * @param params 请求参数
     *      <ul>
     *      <li>[string] $event_name 事件名称</li>
     *      <li>[json] body 内容</li>
     *     </ul>
     */
    void post(Params params);

    /**
     * 给浏览器发送消息
     * @param params  请求参数
     *      <ul>
     *      <li>[string] $event_name 事件名称</li>
     *      <li>[json] body_data 内容</li>
     *     </ul>
     */
    void action(Params params);

    /**
     * 注册事件处理类
     * @param handler 事件处理类
     */
    void registerHandler(EventHandler handler);
}
