/*
 * Builds the demo-mode and purchase texts shown to the user, plus the checks behind them. The
 * operator-specific code and payment text are chosen by matching the id from
 * ChoiceMenu.getOperatorId against DeviceSupport.prefixes. The matched index is then read from
 * DeviceSupport.codes and DeviceSupport.infos, with unscrambled defaults when nothing matches or
 * the lookup throws. Extra releases are described by numbered application properties read through
 * StringUtils. matchesOperator and matchesReleaseCode pass a number and a code to
 * ChoiceMenu.sendRequest and treat a positive result as success. The invite and site helpers read
 * further properties, and openSiteUrl asks the platform to open one.
 */
import javax.microedition.midlet.MIDlet;

public final class IAP {

    // возвращает TRUE, если доступна информация о заказе полной версии
    public static final boolean hasPurchaseInfo(MIDlet midlet) {
        // getShortNumber always unscrambles a fixed key, and the other two getters fall back to
        // unscrambled defaults on every path, so this is false only when StringUtils.unscrambleKey
        // yields null for one of them.
        if (getOperatorCode() != null && getShortNumber() != null && getOperatorInfo() != null) {
            return true;
        } else {
            return false;
        }
    }

    // возвращает текст для демо режима
    public static final String getDemoMessage(MIDlet midlet, boolean full) {
        // Any throwable while building the text falls back to the single opening line returned at
        // the end.
        try {
            StringBuffer buff = new StringBuffer();

            buff.append("Приложение находится в демо-режиме"); buff.append("\n");
            buff.append("\n");

            if (hasPurchaseInfo(midlet)) {
                // The full variant spells out code, number and payment text through
                // appendReleaseInfo; the short variant only prompts for the Buy button and adds
                // the operator info.
                if (full) {
                    // отображаем полную версию инфы о покупке
                    buff = appendReleaseInfo(buff, getOperatorCode(), getShortNumber(), getOperatorInfo());
                } else {
                    // общий блок инфы о покупке
                    buff.append("Для заказа полной версии нажмите кнопку \"Купить\"");
                    buff.append("\n");

                    buff.append("\n");
                    buff.append(getOperatorInfo());
                }
            } else {
                buff.append("Информация о заказе полной версии программы недоступна, вы можете купить полную версию на том же сайте, где скачали демо-версию.");
            }

            // The warning about keeping old data is appended in every branch, including when no
            // purchase info exists.
            buff.append("\n");
            buff.append("\n");
            buff.append("Внимание! При установке полной версии приложения некоторые телефоны задают вопрос \"оставить старые данные приложения\"? На него надо обязательно ответить \"НЕТ\".");
            buff.append("\n");

            return buff.toString();
        } catch (Throwable th) {
        }

        return "Приложение находится в демо-режиме";
    }

    private static String getOperatorCode() {
        try {
            // A null operator id skips the prefix search and goes straight to the default code.
            String ipi = ChoiceMenu.getOperatorId();
            String defaultCode = StringUtils.unscrambleKey("t76K0036a 3\\");

            if (ipi != null) {
                short id = -1;

                // The first prefix that starts the operator id wins, and entries whose unscrambled
                // prefix is null are skipped. The index is used directly into DeviceSupport.codes,
                // so that array is read as parallel to prefixes: if prefixes[2] matches, codes[2]
                // is returned, or the default when codes[2] is null.
                for (short i=0; i<DeviceSupport.prefixes.length; i++) {
                    String prefix = StringUtils.unscrambleKey(DeviceSupport.prefixes[i]);

                    if (prefix != null) {
                        if (ipi.startsWith(prefix)) {
                            id = i;
                            break;
                        }
                    }
                }

                if (id >= 0 && DeviceSupport.codes[id] != null) {
                    return StringUtils.unscrambleKey(DeviceSupport.codes[id]);
                } else {
                    return defaultCode;
                }
            } else {
                return defaultCode;
            }
        } catch (Throwable th) {
            // A throwable anywhere in the lookup yields the default code, unscrambled again here
            // because the local defaultCode is out of scope in the handler.
            return StringUtils.unscrambleKey("t76K0036a 3\\");
        }
    }


    private static String getOperatorInfo() {
        try {
            // Same prefix search as getOperatorCode but reading DeviceSupport.infos, so code and
            // info for one operator come from the same index only while both methods stay in step.
            String ipi = ChoiceMenu.getOperatorId();
            String defaultInfo = StringUtils.unscrambleKey("I0=Ef0XLLFuPf6imO**zT=ugJ844fU|LX(8U:I9]DN\"E{?xDgMRBCCwD!4wuj8~|+SDERQgXG4<9e1XXu}n1lINeM!.355Eup07cQY,o_t=*");

            if (ipi != null) {
                short id = -1;

                for (short i=0; i<DeviceSupport.prefixes.length; i++) {
                    String prefix = StringUtils.unscrambleKey(DeviceSupport.prefixes[i]);

                    if (prefix != null) {
                        if (ipi.startsWith(prefix)) {
                            id = i;
                            break;
                        }
                    }
                }

                if (id >= 0 && DeviceSupport.infos[id] != null) {
                    return StringUtils.unscrambleKey(DeviceSupport.infos[id]);
                } else {
                    return defaultInfo;
                }
            } else {
                return defaultInfo;
            }
        } catch (Throwable th) {
            return StringUtils.unscrambleKey("I0=Ef0XLLFuPf6imO**zT=ugJ844fU|LX(8U:I9]DN\"E{?xDgMRBCCwD!4wuj8~|+SDERQgXG4<9e1XXu}n1lINeM!.355Eup07cQY,o_t=*");
        }
    }


    private static String getShortNumber() {
        // The short number is fixed and does not depend on the operator.
        return StringUtils.unscrambleKey("!3cP4<!5f\"9+v2X");
    }


    /**
     * The short number goes first and the operator code is the only mask entry; any result of zero
     * or below counts as no match.
     */
    public static final boolean matchesOperator(MIDlet midlet) {
        String pdi = getShortNumber();
        String prefix = getOperatorCode();

        String[] mask = new String[] { prefix };

        if (ChoiceMenu.sendRequest(pdi, mask) > 0) {
            return true;
        } else {
            return false;
        }
    }

    // возвращает список дополнительных названий релизов (с кодами) или NULL (если дополнительных нет)
    public static final String[] getReleaseNames(MIDlet midlet) {
        // Names land at index i-1 for i from 1 upward, and the loop condition keeps i below 9.
        final String[] maskNames = new String[9];
        String name = null;
        String code = null;

        int i = 1;

        do {
            name = StringUtils.getDecodedAppProperty(midlet, "Release-Name-" + i);
            code = StringUtils.getDecodedAppProperty(midlet, "Release-Code-" + i);

            // A missing or whitespace-only code counts as absent and ends the loop; the name is
            // stored whenever its code is present, even if the name itself is null.
            if (code == null || "".equals(code.trim())) {
                code = null;
            } else {
                maskNames[i-1] = name;
            }

            i++;
        } while (code != null && i < 9);

        // When the very first code is absent, the loop runs once and exits with i at 2, so there
        // are no extra releases.
        if (i == 2 && code == null) {
            return null;
        } else {
            // i has been incremented past the missing entry, hence i-2. Example: codes 1 and 2
            // present and 3 absent leaves i at 4, giving two names.
            String[] result = new String[i-2];

            System.arraycopy(maskNames, 0, result, 0, result.length);

            return result;
        }
    }

    // возвращает инфу по релизу (или NULL - инфы нет)
    public static final String getReleaseInfo(MIDlet midlet, short id) {
        try {
            // Property names are built from id, so id 1 reads Release-Name-1 and Release-Code-1;
            // any throwable makes the method return null.
            String  name = StringUtils.getDecodedAppProperty(midlet, "Release-Name-"  + id),
                    code = StringUtils.getDecodedAppProperty(midlet, "Release-Code-"  + id);

            StringBuffer buff = new StringBuffer();
            buff.append(name);
            buff.append("\n");

            // The short number and payment text are shared by all releases; only the name line and
            // the code differ.
            return appendReleaseInfo(
                        buff,
                        StringUtils.getDecodedAppProperty(midlet, "Short-Number-Releases"),
                        code,
                        StringUtils.getDecodedAppProperty(midlet, "Payment-Text-Releases")
                        ).toString();
        } catch (Throwable th) {
        }

        return null;
    }

    // возвращает описание релиза
    private static final StringBuffer appendReleaseInfo(StringBuffer buff, String number, String code, String paymentInfo) {
        // Appends a fixed unscrambled text, the code, a second fixed text and the decoded number,
        // then a period and a line break. The same buffer is returned so that callers can chain or
        // replace their reference.
        buff.append(StringUtils.unscrambleKey("v\u041e+u\u0442]F\u043f`~\u0440MX\u0430m*\u0432%(\u044c`z\u0442|3\u0435dT IeSs@M\u007fPS9S G8\u0441@H 8L\u0442=*\u0435vo\u043a7n\u0441dt\u0442o}\u043e'(\u043c0"));
        buff.append(' ');
        buff.append(code);
        buff.append(' ');
        buff.append(StringUtils.unscrambleKey("i\u043duT\u0430eU q-\u043df=\u043e_v\u043cW8\u0435Ff\u04406"));
        buff.append(' ');
        buff.append(StringUtils.decodeValue(number));
        buff.append('.');
        buff.append('\n');

        // The unscrambled prefix is joined to paymentInfo before decoding, so decodeValue sees one
        // string; a null paymentInfo becomes the text "null" through string concatenation.
        buff.append(StringUtils.decodeValue(StringUtils.unscrambleKey("ObG]6;Z4mO:3") + paymentInfo));

        return buff;
    }

    public static final String getPromoText() {
        return "Скачайте и другие приложения SMS-Mix от \"Примерсофт\" там же, где и \"SMS-Mix: Влюблённым\"";
    }

    public static final boolean matchesReleaseCode(MIDlet midlet, short id) {
        try {
            // The code is decoded but the number is read raw with getAppProperty. Here the code is
            // the first argument and the number is the mask entry, the opposite order from
            // matchesOperator.
            String code = StringUtils.getDecodedAppProperty(midlet, "Release-Code-" + id);
            String number = StringUtils.getAppProperty(midlet, "Short-Number-Releases");

            String[] mask = new String[] { number };

            if (ChoiceMenu.sendRequest(code, mask) > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable th) {
        }

        return false;
    }




    // Invite stuff

    // короткий номер для отправки приглашения
    public static final String getFriendNumber(MIDlet midlet) {
        String number = StringUtils.getDecodedAppProperty(midlet, "Friend-SMS");

        // Missing or blank values give null, so callers can test for the absence of an invite
        // number directly.
        if (number == null || "".equals(number.trim())) {
            return null;
        }

        return number.trim();
    }

    public static final String getInviteText() {
        return "Ваши друзья не меньше Вас хотят иметь такое приложение на телефоне! Не жадничайте, отправьте и им ссылки на wap-сайт, на котором Вы скачали \"SMS-Mix: Влюблённым\" от \"Примерсофт\".";
    }

    // переходим на сайт
    public static final boolean openSiteUrl(MIDlet midlet) {
        String url = StringUtils.getDecodedAppProperty(midlet, "SiteURL");

        // True only when platformRequest returns without throwing; a missing or blank URL gives
        // false without any request.
        if (url != null && !"".equals(url.trim())) {
            try {
                midlet.platformRequest(url);
                return true;
            } catch (Throwable th) {
            }
        }

        return false;
    }

    public static final String getCheckSiteText() {
        return "Регулярно проверяйте свои любимые wap-сайты. Уже сейчас Вы сможете найти там и другие приложения из серии SMS-Mix от \"Примерсофт\"!";
    }

}
