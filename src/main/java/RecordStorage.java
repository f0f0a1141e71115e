/*
 * Persists app data in three MIDP record stores named with an "Mcf" prefix: preferences, cards and
 * phone numbers, chosen by store number 0, 1 and 2. Stores are opened once by the static
 * initializer and reopened by resetStores. Every public method swallows failures, returning null,
 * false, an empty array or -1, or doing nothing. Numbered records carry a four-byte little-endian
 * id before their data, phone records are plain UTF-8 strings, and preferences are "key|value"
 * strings in the platform default encoding. Free space is measured by creating and then deleting a
 * throwaway store.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordStorage {

    // хранилище
    private static RecordStore prefsStore = null;
    /**
     * Stays null if opening failed; calls on it then throw and are caught by each method.
     */
    private static RecordStore cardsStore = null;

    private static RecordStore phonesStore = null;

    static {
        openStores();
    }

    private static void openStores() {
        try {
            // The true flag creates the store if absent, and each open has its own try so one
            // failure does not stop the others.
            prefsStore = RecordStore.openRecordStore(prefixStoreName("Prefs"), true);
        } catch (Throwable th) {
        }

        try {
            cardsStore = RecordStore.openRecordStore(prefixStoreName("Cards"), true);
        } catch (Throwable th) {
        }

        try {
            phonesStore = RecordStore.openRecordStore(prefixStoreName("Phones"), true);
        } catch (Throwable th) {
        }
    }

    /**
     * All three stores are closed. There is a 100 ms pause before they are reopened.
     */
    public static void resetStores() {
        try {
            closeStores();
        } catch (Throwable th) {
        }

        try {
            Thread.sleep(100);
        } catch (Throwable th) {
        }

        try {
            openStores();
        } catch (Throwable th) {
        }
    }

    /**
     * Opens the named store, creating it if needed, and reads getSizeAvailable. On failure the
     * result is -1, and when sys is set the store is deleted in finally even after a failure.
     */
    private static long probeStoreSize(String name, boolean sys) {
        long size = 0;

        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            size = rs.getSizeAvailable();
            rs.closeRecordStore();
        } catch (Throwable th) {
            return -1;
        } finally {
            try {
                if (sys) RecordStore.deleteRecordStore(name);
            } catch (Throwable th) {
            }
        }

        return size;
    }

    public static long getStoreSize(byte st) {
        // With sys false the probed store is kept, since it is one of the live stores; only the
        // extra handle opened for the probe is closed.
        return probeStoreSize(storeName(st), false);
    }

    private static long probeFreeSpace() {
        // The "Fake" store exists only for this measurement and is deleted afterwards.
        return probeStoreSize(prefixStoreName("Fake"), true);
    }

    // пихаем запись в хранилище (_st_ - номер хранилища, _id_ - номер записи, _data_ - данные для записи)
    public static void saveRecord(byte st, int id, byte[] data) {
        try {
            RecordStore rs = storeFor(st);
            // Each call appends a new record and never removes an older one with the same id, so
            // duplicates can exist and loadRecord returns whichever the enumeration yields first.
            byte[] temp = encodeRecord(id, data);
            // data.length + 4 is the full length of the encoded record.
            rs.addRecord(temp, 0, data.length + 4);
        } catch (Throwable th) {
        }
    }

    // загружаем запись из хранилища (_st_ - номер хранилища, _id_ - номер записи)
    public static byte[] loadRecord(byte st, int id) {
        try {
            RecordStore rs = storeFor(st);
            // With no filter or comparator, MIDP leaves the enumeration order unspecified.
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            byte[] data;
            byte[] record;

            while (re.hasNextElement()) {
                record = re.nextRecord();

                // The id is the first four bytes; a record shorter than four bytes throws, which
                // is caught and gives null.
                if (decodeInt(record[0], record[1], record[2], record[3]) == id) {
                    // The data is everything after the four-byte header and may be empty.
                    int length = record.length - 4;
                    data = new byte[length];
                    System.arraycopy(record, 4, data, 0, length);

                    // запись найдена!
                    return data;
                }
            }
        } catch (Throwable th) {
        }

        return null;
    }

    // проверка наличия записи (_st_ - номер хранилища, _id_ - номер записи)
    public static boolean hasRecord(byte st, int id) {
        try {
            RecordStore rs = storeFor(st);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            byte[] record;

            while (re.hasNextElement()) {
                record = re.nextRecord();

                // Same id match as loadRecord, without copying the data.
                if (decodeInt(record[0], record[1], record[2], record[3]) == id) {
                    // нашли запись
                    return true;
                }
            }
        } catch (Throwable th) {
        }

        return false;
    }

    // список сохранённых телефонных номеров
    public static String[] loadPhoneNumbers() {
        String[] result = new String[0];

        try {
            String temp;
            RecordStore rs = storeFor((byte) 2);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            while (re.hasNextElement()) {
                try {
                    try {
                        // Each record is decoded as UTF-8, and the inner catch skips any record
                        // that fails, so the rest are still read.
                        temp = new String(re.nextRecord(), "UTF-8");
                    } catch (UnsupportedEncodingException uEx) {
                        try {
                            temp = new String(re.nextRecord(), "UTF8");
                        } catch (UnsupportedEncodingException e) {
                            temp = new String(re.nextRecord());
                        }
                    }

                    // The array grows by one element per record, preserving the enumeration order.
                    String[] grown = new String[result.length + 1];
                    System.arraycopy(result, 0, grown, 0, result.length);

                    // добавили элемент
                    grown[result.length] = temp;

                    // обновили основной массив с контактами
                    result = grown;
                } catch (Throwable th) {
                }
            }
        } catch (Throwable th) {
        }

        return result;
    }

    // метод добавления в хранилище новых номеров
    public static void savePhone(String phone) {
        try {
            RecordStore rs = storeFor((byte) 2);
            // Encoded as UTF-8 to match loadPhoneNumbers; duplicates are not checked.
            byte[] temp = phone.getBytes("UTF-8");

            rs.addRecord(temp, 0, temp.length);
        } catch (Throwable th) {
        }

    }





    // служебный набор приватных методов

    private static int decodeInt(byte byte0, byte byte1, byte byte2, byte byte3) {
        // Little-endian: bytes [2, 1, 0, 0] give 2 + 256 = 258. The top shift wraps, so four bytes
        // of -1 give 255 + 65280 + 16711680 - 16777216 = -1.
        return unsignedByte(byte0)
        + (unsignedByte(byte1) << 8)
        + (unsignedByte(byte2) << 16)
        + (unsignedByte(byte3) << 24);
    }

    private static short unsignedByte(byte val) {
        // Maps a signed byte to 0..255, for example -1 to 255.
        return (short) (val < 0? 256 + val : val);
    }

    private static RecordStore storeFor(byte st) {
        // Any value other than 1 or 2 selects the preferences store.
        if (st == 2) {
            return phonesStore;
        } else if (st == 1) {
            return cardsStore;
        }

        // prefsStore
        return prefsStore;
    }

    private static String storeName(byte st) {
        if (st == 2) {
            return prefixStoreName("Phones");
        } else if (st == 1) {
            return prefixStoreName("Cards");
        }

        // prefsStore
        return prefixStoreName("Prefs");
    }

    private static void closeStores() {
        try {
            // Each close is separate, so a null or already closed store does not stop the others.
            prefsStore.closeRecordStore();
        } catch (Throwable th) {
        }

        try {
            cardsStore.closeRecordStore();
        } catch (Throwable th) {
        }

        try {
            phonesStore.closeRecordStore();
        } catch (Throwable th) {
        }
    }

    // первые 4 байта записи - номер записи (младший байт первым), далее данные
    private static byte[] encodeRecord(int id, byte[] data) {
        int sourceLength = data.length;
        byte[] result = new byte[sourceLength + 4];
        System.arraycopy(data, 0, result, 4, data.length);

        byte k = 0;
        int prev = id;
        int next;

        while (k++ < 4) {
            // The shift is arithmetic, and prev - (next << 8) is the low byte. Example: id 258
            // gives 2, then 1, then 0, 0; for id -1 each step gives 255, stored as byte -1.
            next = prev >> 8;

            // Prints every header byte to standard output on each save.
            System.out.println("byte " + k + ": " + (prev - (next << 8)));

            result[k-1] = (byte) (prev - (next << 8));
            prev = next;
        }

        return result;
    }

    private static final String prefixStoreName(final String part) {
        // All store names share this prefix, including the temporary probe store.
        return "Mcf" + part;
    }

    // возвращает TRUE, если есть место для хранения настроечной информации
    public static boolean hasFreeSpace() {
        boolean result = false;

        // задаем предел для приема решения
        final long SPACE_LIMIT = 100 * 1000;

        if (probeFreeSpace() > SPACE_LIMIT) {
            result = true;
        }

        return result;
    }

    /**
     * Every call deletes the earlier records for the key and appends one. Uses the platform
     * default encoding, matching loadPref.
     */
    public static void savePref(final String pref, final String value) {
        try {
            RecordStore rs = storeFor((byte) 0);

            // стандартное сохранение пакета данных, составляемого из префикса и значения
            StringBuffer buf = new StringBuffer();
            buf.append(pref);
            buf.append('|');
            buf.append(value);
            // Uses the platform default encoding, like the key comparison below and loadPref.
            byte[] temp = buf.toString().getBytes();

            // the new value replaces the earlier ones for the key
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // Only records starting with the key followed by a bar are deleted, so the key "vol"
            // does not remove "volume|x".
            while (re.hasNextElement()) {
                int id = re.nextRecordId();
                if (new String(rs.getRecord(id)).startsWith(pref + "|")) {
                    rs.deleteRecord(id);
                }
            }

            // сохраняем
            rs.addRecord(temp, 0, temp.length);

            // а после записи сразу перезагружаем хранилище
            resetStores();
        } catch (Throwable th) {
        }
    }

    // возвращает значение настройки или NULL, если ее нет
    public static String loadPref(final String pref) {
        String value = null;

        try {
            RecordStore rs = storeFor((byte) 0);

            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            String record;

            while (re.hasNextElement()) {
                record = new String(re.nextRecord());

                // The first record with this key wins, and savePref keeps one per key. The value
                // is everything after the first bar, so values may themselves contain bars.
                if (record.startsWith(pref + "|")) {
                    // запись нашли :)
                    value = record.substring(record.indexOf("|") + 1);
                    break;
                }
            }
        } catch (Throwable th) {
            value = null;
        }

        return value;
    }
}
