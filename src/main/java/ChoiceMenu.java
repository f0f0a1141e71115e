import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The SIM's operator id and the sending of text messages through WMA.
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
        int sent = 0;

        for (int i = 0; i < numbers.length; i++) {
            MessageConnection connection = null;

            try {
                connection = (MessageConnection) Connector.open("sms://" + numbers[i]);
                TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText(text);
                connection.send(message);
                sent++;
            } catch (Throwable th) {
                System.out.println("SMS to " + numbers[i] + " failed: " + th);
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
