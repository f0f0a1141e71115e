package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the phone's WMA API: the connection messages are sent through.
 */
public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";
    String MULTIPART_MESSAGE = "multipart";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
