package cydarex.jrun.jrpp;

/**
 * Marks the two ends of the proxy protocol: the connector in the front end
 * and the engine's proxy endpoint. Both write its codes as literals: ints of
 * four bytes, big-endian; a string is a length and that many bytes.
 */
public interface JRunProxyProtocol {
}
