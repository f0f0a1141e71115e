/*
 * openConnection stores the URL, newMessage copies it into an OutboxMessage, and send reads it
 * back; the decoded bytes of a text/ part replace any payload text in the record.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the phone's SMS radio: MicroEmulator answers Connector.open("sms://NUMBER") with
 * this class. send appends the message (address, text, each part's type and size) to the
 * outbox file named by the system property outbox.file and prints it. An address that is not a
 * phone number (digits, an optional leading +) is refused with an IOException.
 */
public class Connection implements ConnectionImplementation, MessageConnection {

    private String url;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        url = name;
        return this;
    }

    /**
     * The type argument is ignored: every message is both text and multipart, unlike WMA, which
     * returns the kind named by type.
     */
    public Message newMessage(String type) {
        return new OutboxMessage(url);
    }

    public void send(Message message) throws IOException {
        OutboxMessage sent = (OutboxMessage) message;
        String address = sent.address;
        String number = address.substring(address.indexOf("://") + 3);
        if (number.startsWith("+")) {
            number = number.substring(1);
        }
        boolean digits = number.length() > 0;
        for (int i = 0; i < number.length(); i++) {
            digits &= Character.isDigit(number.charAt(i));
        }
        if (!digits) {
            throw new IOException("not a phone number: " + address);
        }

        StringBuffer record = new StringBuffer("to: " + address + "\n");
        for (int i = 0; i < sent.parts.size(); i++) {
            MessagePart part = (MessagePart) sent.parts.elementAt(i);
            record.append("part: " + part.getMIMEType() + " " + part.getContent().length + "\n");
            if (part.getMIMEType().startsWith("text/")) {
                sent.text = new String(part.getContent(), part.getEncoding());
            }
        }
        record.append("text: " + sent.text + "\n.\n");

        System.out.print(record);
        String outbox = System.getProperty("outbox.file");
        if (outbox != null) {
            synchronized (Connection.class) {
                Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8");
                out.write(record.toString());
                out.close();
            }
        }
    }

    public void close() {
    }

    static class OutboxMessage implements TextMessage, MultipartMessage {

        final String address;
        final Vector parts = new Vector();
        String text = "";

        OutboxMessage(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public void addMessagePart(MessagePart part) {
            parts.addElement(part);
        }
    }
}
