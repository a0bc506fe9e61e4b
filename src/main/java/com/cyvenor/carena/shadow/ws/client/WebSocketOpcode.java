/*
 * Int constants for WebSocket frame opcodes: continuation, text and binary frames carry data,
 * while close, ping and pong are control frames; the private constructor blocks instances.
 */
package com.cyvenor.carena.shadow.ws.client;

public class WebSocketOpcode
{
    public static final int CONTINUATION    = 0x0;
    public static final int TEXT            = 0x1;
    public static final int BINARY          = 0x2;
    public static final int CLOSE           = 0x8;
    public static final int PING            = 0x9;
    public static final int PONG            = 0xA;

    private WebSocketOpcode() {}
}
