package com.cyvenor.carena.shadow.ws.client;

/**
 * The type of threads used internally in {@link WebSocket}.
 */
public enum ThreadType
{
    /**
     * The type for the reading thread. {@link WebSocket} creates and starts a
     * reading thread when {@link WebSocket#connect()} succeeds.
     */
    READING_THREAD,

    /**
     * The type for the writing thread. {@link WebSocket} creates and starts a
     * writing thread when {@link WebSocket#connect()} succeeds.
     */
    WRITING_THREAD,

    /**
     * The type for the connect thread created by {@link WebSocket#connect()}.
     */
    CONNECT_THREAD,

    /**
     * The type for the finish thread created when a WebSocket closing handshake
     * has finished.
     */
    FINISH_THREAD,
}
