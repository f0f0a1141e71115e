/*
 * contentId and contentLocation are dropped, unlike WMA 2.0, which keeps them.
 */
package javax.wireless.messaging;

/**
 * Stand-in for the phone's WMA 2.0 API: one part of a multipart message.
 */
public class MessagePart {

    private final byte[] content;
    private final String mimeType;
    private final String encoding;

    public MessagePart(byte[] content, String mimeType, String contentId, String contentLocation, String encoding) {
        this.content = content;
        this.mimeType = mimeType;
        this.encoding = encoding;
    }

    public byte[] getContent() {
        return content;
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getEncoding() {
        return encoding;
    }
}
