import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

/**
 * The SIM's operator id and the sending of messages (SMS and MMS) through WMA.
 */
public final class ChoiceMenu {

    // IMSI из свойства, под которым его публикует телефон, или null
    public static String getOperatorId() {
        String id = System.getProperty("IMSI");

        if (id == null) {
            id = System.getProperty("phone.imsi");
        }

        return id;
    }

    /**
     * Sends text as an SMS to each number and returns how many went out. A number that fails is
     * skipped.
     */
    public static int sendRequest(String text, String[] numbers) {
        return send(text, null, numbers);
    }

    // без картинки - SMS, с картинкой - MMS из картинки и текста
    static int send(String text, byte[] picture, String[] numbers) {
        int sent = 0;

        for (int i = 0; i < numbers.length; i++) {
            MessageConnection connection = null;

            try {
                Message message;

                if (picture == null) {
                    connection = (MessageConnection) Connector.open("sms://" + numbers[i]);
                    TextMessage textMessage = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                    textMessage.setPayloadText(text);
                    message = textMessage;
                } else {
                    connection = (MessageConnection) Connector.open("mms://" + numbers[i]);
                    MultipartMessage mms = (MultipartMessage) connection.newMessage(MessageConnection.MULTIPART_MESSAGE);
                    mms.addMessagePart(new MessagePart(picture, "image/png", "card", null, null));
                    mms.addMessagePart(new MessagePart(text.getBytes("UTF-8"), "text/plain", "text", null, "UTF-8"));
                    message = mms;
                }

                connection.send(message);
                sent++;
            } catch (Throwable th) {
                System.out.println("Message to " + numbers[i] + " failed: " + th);
            } finally {
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Throwable th) {
                }
            }
        }

        return sent;
    }
}
