package com.renvevex.ims.fa.core.util;

/**
 * 启动模式帮助类
 * <p>
 * 启动模式帮助类
 * </p>
 *
 */

public class RunModeUtils {
    private static String[] cmdArgs = null;
    private static boolean webMode = false;
    private static boolean server = false;
    private static boolean client = false;

    /**
     * 获取启动参数
     *
     * @return 启动参数
     */
    public static String[] getCmdArgs() {
        return cmdArgs;
    }

    /**
     * Web模式吗？
     *
     * @return Web模式吗?
     */
    public static boolean isWebMode() {
        return webMode;
    }

    /**
     * 服务器模式吗?
     *
     * @return 服务器模式吗
     */
    public static boolean isServer() {
        return server;
    }

    /**
     * 客户端模式吗?
     *
     * @return 客户端模式吗
     */
    public static boolean isClient() {
        return client;
    }

    /**
     * 初始化
     *
     * @param cmdArgs  输入的命令行参数
     * @param webMode  是web模式吗
     * @param isServer 是服务器模式吗
     */
    public static synchronized void initialize(final String[] cmdArgs, final boolean webMode, final boolean isServer) {
        // Only the first call with non-null cmdArgs takes effect, and later calls are ignored. A
        // null cmdArgs does not mark initialization, so a later call runs the whole block again.
        if (getCmdArgs() == null) {
            setCmdArgs(cmdArgs);
            setWebMode(webMode);

            // Each call that passes the guard sets exactly one of server or client; the other flag
            // keeps its prior value.
            if (isServer) {
                setServer(true);
            } else {
                setClient(true);
            }
        }
    }

    /**
     * 设置是否web模式
     *
     * @param webMode 是否web模式
     */
    private static void setWebMode(final Boolean webMode) {
        RunModeUtils.webMode = webMode;
    }

    /**
     * 设置启动参数
     *
     * @param cmdArgs 启动参数
     */
    private static void setCmdArgs(final String[] cmdArgs) {
        RunModeUtils.cmdArgs = cmdArgs;
    }

    /**
     * 设置是否服务器模式
     *
     * @param server 是否服务器模式
     */
    private static void setServer(final Boolean server) {
        RunModeUtils.server = server;
    }

    /**
     * 设置是否客户端模式
     *
     * @param client 是否客户端模式
     */
    private static void setClient(final Boolean client) {
        RunModeUtils.client = client;
    }
}
