package javax.wireless.messaging;

/**
 * Stand-in for the phone's WMA 2.0 API: a message of several parts (MMS).
 */
public interface MultipartMessage extends Message {

    void addMessagePart(MessagePart part);
}
