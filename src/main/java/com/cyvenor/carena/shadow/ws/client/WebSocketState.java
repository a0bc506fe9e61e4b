package com.cyvenor.carena.shadow.ws.client;

/**
 * WebSocket State.
 */
public enum WebSocketState
{
    /**
     * Created.
     *
     * <p>
     * The initial state. In this state, only {@link WebSocket#connect()
     * connect()} or {@link WebSocket#connectAsynchronously()
     * connectAsynchronously()} is allowed. </p>
     */
    CREATED,

    /**
     * Connecting.
     */
    CONNECTING,

    /**
     * Open.
     *
     * <p>
     * A WebSocket is in this state after a WebSocket opening handshake has
     * succeeded. In this state, {@link WebSocket#disconnect() disconnect()},
     * {@link WebSocket#sendFrame(WebSocketFrame)}, {@link WebSocket#ping()},
     * {@link WebSocket#flush()} and other methods are available.
     * </p>
     */
    OPEN,

    /**
     * Closing.
     */
    CLOSING,

    /**
     * Closed.
     *
     * <p>
     * Either a closing handshake has closed a WebSocket session or a WebSocket
     * opening handshake has finished unsuccessfully.
     * </p>
     */
    CLOSED
}
