// Stand-in for the payment SDK (uc.payment), which no registry serves. It always answers unpaid;
// only a test's own call to setPaid makes it answer paid.
package uc.payment;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PayPlatform {
    private static boolean paid;

    public static void setPaid(boolean answer) {
        paid = answer;
    }

    public static boolean launchPay(MIDlet midlet, Display display, String description,
            String channelId, String channelCode, String feeCode, String version, int timeout) {
        return paid;
    }

    public static void updatePaidMoney(String feeCode, int amount) {
    }
}
