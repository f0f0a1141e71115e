/**
 * What the phone offers, and the operator table IAP searches: IMSI prefixes (country and network
 * code), the purchase number of each operator and its price text, in the same order.
 */
public final class DeviceSupport {

    public static final String[] prefixes = { "25001", "25002" };

    public static final String[] codes = { "7781", "7782" };

    public static final String[] infos = {
        "Стоимость заказа 60 руб. с НДС.",
        "Стоимость заказа 59 руб. с НДС."
    };

    // телефонная книга JSR-75 PIM
    public static boolean isPhonebookSupported() {
        return System.getProperty("microedition.pim.version") != null;
    }

    // отправка MMS (WMA 2.0)
    public static boolean isMmsSupported() {
        return System.getProperty("wireless.messaging.mms.mmsc") != null;
    }
}
