package javax.wireless.messaging;

/**
 * Stand-in for the phone's WMA API: a message to be sent.
 */
public interface Message {
}
