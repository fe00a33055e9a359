/*
 * Immutable value holding a client name, IP text and port, all set once in the constructor.
 * Nothing checks the port range or the IP format, and equals is not overridden.
 */
package com.renvevex.ims.fa.core.util;

/**
 * 客户端的 TCP 地址描述: 客户端名称, IP 与端口.
 */
public class TcpAddressDesc {

    private final String clientName;
    private final String ip;
    private final int port;

    public TcpAddressDesc(final String clientName, final String ip, final int port) {
        this.clientName = clientName;
        this.ip = ip;
        this.port = port;
    }

    public String getClientName() {
        return clientName;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
