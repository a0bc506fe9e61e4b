package com.cyvenor.carena.shadow.ws.client;

import java.util.List;
import java.util.Map;

/**
 * WebSocket event listener.
 */
public interface WebSocketListener
{
    /**
     * Called when the opening handshake procedure succeeded.
     *
     * <p>
     * Note that the implementation of this method should return as soon as
     * possible. Otherwise, it may harm other listeners. For example, if you
     * want to start network I/O, you should do it in another thread, not in
     * this method.
     * </p>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param headers
     *         HTTP headers returned from the server during the opening
     *         handshake.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception;

    /**
     * Called when the state of the WebSocket instance changed.
     *
     * <p>
     * Note that the implementation of this method should return as soon as
     * possible. Otherwise, it may harm other listeners.
     * </p>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param newState
     *         The new state.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception;

    /**
     * Called when the opening handshake procedure threw an exception.
     *
     * <p>
     * Note that the implementation of this method should return as soon as
     * possible. Otherwise, it may harm other listeners. For example, if you
     * want to start network I/O, you should do it in another thread, not in
     * this method.
     * </p>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param cause
     *         The reason of the failure of the opening handshake.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onConnectError(WebSocket websocket, WebSocketException cause) throws Exception;

    /**
     * Called when the WebSocket connection is closed or when it failed to be
     * opened.
     *
     * <p>
     * Note that the implementation of this method should return as soon as
     * possible. Otherwise, it may harm other listeners. For example, if you
     * want to start network I/O, you should do it in another thread, not in
     * this method.
     * </p>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param serverCloseFrame
     *         A server-sent WebSocket close frame. This is {@code null} if the
     *         connection was closed on the client side before the client
     *         received a close frame from the server.
     *
     * @param clientCloseFrame
     *         A client-sent WebSocket close frame. This is {@code null} if the
     *         connection was closed on the server side before the client sent
     *         a close frame to the server.
     *
     * @param closedByServer
     *         {@code false} if the connection was closed on the client side or
     *         when opening handshake failed. {@code true} if the connection
     *         was closed on the server side.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onDisconnected(
            WebSocket websocket,
            WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame,
            boolean closedByServer) throws Exception;

    /**
     * Called when a WebSocket frame is received.
     *
     * <p>
     * Note that the implementation of this method should return as soon as
     * possible. Otherwise, it may harm other listeners. For example, if you
     * want to start network I/O, you should do it in another thread, not in
     * this method.
     * </p>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param frame
     *         A received WebSocket frame.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onFrame(WebSocket websocket, WebSocketFrame frame) throws Exception;

    /**
     * Called when a continuation frame is received.
     *
     * <p>
     * Note that the implementation of this method should return as soon as
     * possible. Otherwise, it may harm other listeners. For example, if you
     * want to start network I/O, you should do it in another thread, not in
     * this method.
     * </p>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param frame
     *         A received WebSocket frame.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onContinuationFrame(WebSocket websocket, WebSocketFrame frame) throws Exception;

    /**
     * Called when a text frame is received.
     *
     * <p>
     * Note that the implementation of this method should return as soon as
     * possible. Otherwise, it may harm other listeners. For example, if you
     * want to start network I/O, you should do it in another thread, not in
     * this method.
     * </p>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param frame
     *         A received WebSocket frame.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onTextFrame(WebSocket websocket, WebSocketFrame frame) throws Exception;

    /**
     * Called when a binary frame is received.
     *
     * <p>
     * Note that the implementation of this method should return as soon as
     * possible. Otherwise, it may harm other listeners. For example, if you
     * want to start network I/O, you should do it in another thread, not in
     * this method.
     * </p>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param frame
     *         A received WebSocket frame.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onBinaryFrame(WebSocket websocket, WebSocketFrame frame) throws Exception;

    /**
     * Called when a close frame is received.
     *
     * <p>
     * Note that the implementation of this method should return as soon as
     * possible. Otherwise, it may harm other listeners. For example, if you
     * want to start network I/O, you should do it in another thread, not in
     * this method.
     * </p>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param frame
     *         A received WebSocket frame.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onCloseFrame(WebSocket websocket, WebSocketFrame frame) throws Exception;

    /**
     * Called when a ping frame is received.
     *
     * <p>
     * Note that the implementation of this method should return as soon as
     * possible. Otherwise, it may harm other listeners. For example, if you
     * want to start network I/O, you should do it in another thread, not in
     * this method.
     * </p>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param frame
     *         A received WebSocket frame.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception;

    /**
     * Called when a pong frame is received.
     *
     * <p>
     * Note that the implementation of this method should return as soon as
     * possible. Otherwise, it may harm other listeners. For example, if you
     * want to start network I/O, you should do it in another thread, not in
     * this method.
     * </p>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param frame
     *         A received WebSocket frame.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception;

    /**
     * Called when a text message was received.
     *
     * <p>
     * Note that the implementation of this method should return as soon as
     * possible. Otherwise, it may harm other listeners. For example, if you
     * want to start network I/O, you should do it in another thread, not in
     * this method.
     * </p>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param text
     *         A text message as a String.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onTextMessage(WebSocket websocket, String text) throws Exception;

    /**
     * Called when a text message was received.
     *
     * <p>
     * Note that the implementation of this method should return as soon as
     * possible. Otherwise, it may harm other listeners. For example, if you
     * want to start network I/O, you should do it in another thread, not in
     * this method.
     * </p>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param data
     *         Text data encoded in UTF-8.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onTextMessage(WebSocket websocket, byte[] data) throws Exception;

    /**
     * Called when a binary message was received.
     *
     * <p>
     * Note that the implementation of this method should return as soon as
     * possible. Otherwise, it may harm other listeners. For example, if you
     * want to start network I/O, you should do it in another thread, not in
     * this method.
     * </p>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param binary
     *         A binary message as a byte array.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception;

    /**
     * Called when a frame is about to be sent to the server.
     *
     * <p>
     * Note that the implementation of this method should return as soon as
     * possible. Otherwise, it may harm other listeners. For example, if you
     * want to start network I/O, you should do it in another thread, not in
     * this method.
     * </p>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param frame
     *         A WebSocket frame to be sent.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onSendingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception;

    /**
     * Called when a frame has been sent to the server.
     *
     * <p>
     * Note that the implementation of this method should return as soon as
     * possible. Otherwise, it may harm other listeners. For example, if you
     * want to start network I/O, you should do it in another thread, not in
     * this method.
     * </p>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param frame
     *         A WebSocket frame that has been sent.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onFrameSent(WebSocket websocket, WebSocketFrame frame) throws Exception;

    /**
     * Called when a frame failed to be sent to the server.
     *
     * <p>
     * Note that the implementation of this method should return as soon as
     * possible. Otherwise, it may harm other listeners. For example, if you
     * want to start network I/O, you should do it in another thread, not in
     * this method.
     * </p>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param frame
     *         A WebSocket frame that has not been sent.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) throws Exception;

    /**
     * Called when an internal thread has been created.
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param threadType
     *         The type of the thread.
     *
     * @param thread
     *         The newly created thread.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onThreadCreated(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception;

    /**
     * Called when an internal thread has started.
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param threadType
     *         The type of the thread.
     *
     * @param thread
     *         The thread that has started.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onThreadStarted(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception;

    /**
     * Called when an internal thread is about to stop.
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param threadType
     *         The type of the thread.
     *
     * @param thread
     *         The thread that is stopping.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onThreadStopping(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception;

    /**
     * Called when an error occurred on the WebSocket.
     *
     * <p>
     * Note that the implementation of this method should return as soon as
     * possible. Otherwise, it may harm other listeners. For example, if you
     * want to start network I/O, you should do it in another thread, not in
     * this method.
     * </p>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param cause
     *         An exception which has occurred.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onError(WebSocket websocket, WebSocketException cause) throws Exception;

    /**
     * Called when a frame error was detected.
     *
     * <p>
     * Note that the implementation of this method should return as soon as
     * possible. Otherwise, it may harm other listeners. For example, if you
     * want to start network I/O, you should do it in another thread, not in
     * this method.
     * </p>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param cause
     *         An exception which has occurred.
     *
     * @param frame
     *         A WebSocket frame as the cause of the error.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onFrameError(
            WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception;

    /**
     * Called when a message error was detected.
     *
     * <p>
     * Note that the implementation of this method should return as soon as
     * possible. Otherwise, it may harm other listeners. For example, if you
     * want to start network I/O, you should do it in another thread, not in
     * this method.
     * </p>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param cause
     *         An exception which has occurred.
     *
     * @param frames
     *         A list of WebSocket frames which compose the error message.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onMessageError(
            WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) throws Exception;

    /**
     * Called when PerMessageCompressionExtension failed to decompress a
     * binary message.
     *
     * <p>
     * Note that the implementation of this method should return as soon as
     * possible. Otherwise, it may harm other listeners. For example, if you
     * want to start network I/O, you should do it in another thread, not in
     * this method.
     * </p>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param cause
     *         An exception which has occurred.
     *
     * @param compressed
     *         A compressed binary message.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onMessageDecompressionError(
            WebSocket websocket, WebSocketException cause, byte[] compressed) throws Exception;

    /**
     * Called when a text message cannot be constructed from a received
     * WebSocket message because the payload data of the message is not a valid
     * UTF-8 string.
     *
     * <p>
     * Note that the implementation of this method should return as soon as
     * possible. Otherwise, it may harm other listeners. For example, if you
     * want to start network I/O, you should do it in another thread, not in
     * this method.
     * </p>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param cause
     *         An exception which has occurred.
     *
     * @param data
     *         A byte array which represents a text message and which was
     *         expected to be a valid UTF-8 string but was actually not.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data)
            throws Exception;

    /**
     * Called when an attempt to send a WebSocket frame to the server failed.
     *
     * <p>
     * Note that the implementation of this method should return as soon as
     * possible. Otherwise, it may harm other listeners. For example, if you
     * want to start network I/O, you should do it in another thread, not in
     * this method.
     * </p>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param cause
     *         An exception which has occurred.
     *
     * @param frame
     *         A WebSocket frame which this client wanted to send.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception;

    /**
     * Called when an unexpected error occurred during reading/parsing of the
     * next message.
     *
     * <p>
     * Note that the implementation of this method should return as soon as
     * possible. Otherwise, it may harm other listeners. For example, if you
     * want to start network I/O from inside of this method, you should do it
     * in another thread.
     * </p>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param cause
     *         An exception which has occurred.
     *
     * @exception Exception
     *         Exception raised in the callback implementation is caught and
     *         discarded.
     */
    void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception;

    /**
     * Called when a Throwable is thrown along the path from
     * {@link WebSocket WebSocket} to an application (i.e. this
     * listener). If this method also throws an exception, it will
     * be caught by {@link WebSocket WebSocket}, and it will not
     * be passed to this method again.
     *
     * <blockquote style="border: solid 1px; padding: 0.5em; border-radius: 0.5em;">
     * <b>CAUTION.</b>
     * All instances of {@link WebSocketListener WebSocketListener} registered
     * to a {@link WebSocket WebSocket} instance will not work as expected if
     * this method throws an exception. The implementation of this method must
     * not throw an exception at all times.
     * </blockquote>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param cause
     *         A {@code Throwable}.
     */
    void handleCallbackError(WebSocket websocket, Throwable cause) throws Exception;

    /**
     * Called before the request line and HTTP headers are sent to the server.
     *
     * <blockquote style="border: solid 1px; padding: 0.5em; border-radius: 0.5em;">
     * <b>CAUTION.</b>
     * This method is not a suitable place to add additional HTTP headers for
     * WebSockets upgrade requests to the server, because you cannot decide
     * whether the request line and HTTP headers being processed are for
     * WebSocket upgrades or for HTTP CONNECT requests. Additional HTTP
     * headers for WebSocket upgrades should be configured in advance of a
     * connect attempt.
     * </blockquote>
     *
     * @param websocket
     *         The WebSocket instance.
     *
     * @param requestLine
     *         The request line that is going to be sent to the server. It
     *         looks like {@code "GET /hoge HTTP/1.1"}.
     *
     * @param headers
     *         The HTTP headers that are going to be sent to the server. The
     *         length of one HTTP header is 2 and the first element represents
     *         the name and the second represents the value.
     */
    public void onSendingHandshake(WebSocket websocket, String requestLine, List<String[]> headers)
            throws Exception;
}
