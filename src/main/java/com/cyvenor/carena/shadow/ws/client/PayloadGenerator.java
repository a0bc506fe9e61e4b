package com.cyvenor.carena.shadow.ws.client;

/**
 * Interface to generate payloads used in PING / PONG / CLOSE WebSocket frames.
 * Implement this interface and assign the implementation to
 * {@link WebSocket#setPingPayloadGenerator(PayloadGenerator)},
 * {@link WebSocket#setPongPayloadGenerator(PayloadGenerator)} or
 * {@link WebSocket#setCloseFramePayloadGenerator(PayloadGenerator)} to have
 * your code generate the payloads to be used in out-going PING, PONG or CLOSE
 * frames.
 * <p>
 * For example, to generate a 4-byte random payload for PING frames, implement
 * the <code>PayloadGenerator</code> interface as shown below and assign it to
 * the <code>pingPayloadGenerator</code> property.
 * </p>
 *
 * <pre style="border: solid 1px; padding: 0.5em; border-radius: 0.5em;">
 * final PayloadGenerator generator = new PayloadGenerator() {
 *     public byte[] generate() {
 *         // Generate random bytes.
 *         final SecureRandom random = new SecureRandom();
 *         byte[] payload = new byte[4];
 *         random.nextBytes(payload);
 *
 *         return payload;
 *     }
 * };
 *
 * final WebSocket webSocket = ...;
 *
 * webSocket.setPingPayloadGenerator(generator);
 * </pre>
 */
public interface PayloadGenerator
{
    /**
     * Generate a payload for a WebSocket frame.
     *
     * @return
     *         A payload for a WebSocket frame.
     */
    byte[] generate();
}
