/*
 * Feeds the same raw SMS PDU to SMSReceiver twice, with SMS integration on, and checks that
 * DialerDatabase holds exactly one message for the sender with the decoded text.
 * FakeContactsProvider is installed before the receiver runs.
 */
package com.elvalio.itelmobiledialer.receiver;

import android.content.Intent;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.home.FakeContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SMSReceiverTest {

    /**
     * A GSM SMS-DELIVER from +31641600986 reading "How are you?".
     */
    private static final String PDU = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";

    /**
     * Turns each pair of hex digits into one byte, so "F0" gives (byte) 0xF0, which is -16. The
     * length is halved with integer division, so an odd last digit would be dropped.
     */
    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    @Test
    public void storesAnIncomingSmsOnce() {
        FakeContactsProvider.install();
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit().putBoolean("integratewithsms", true).commit();
        // The "pdus" extra is an Object[] of byte arrays, the form that SMS_RECEIVED intents use.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{bytes(PDU)});
        new SMSReceiver().onReceive(RuntimeEnvironment.getApplication(), sms);
        // Delivering the same intent a second time must not add a second row; the count of 1 below
        // checks this.
        new SMSReceiver().onReceive(RuntimeEnvironment.getApplication(), sms);

        // The sender is looked up without its leading plus sign.
        Cursor stored = DialerDatabase.getInstance(RuntimeEnvironment.getApplication()).getMessagesByNumber("31641600986");
        assertEquals(1, stored.getCount());
        stored.moveToFirst();
        assertEquals("How are you?", stored.getString(stored.getColumnIndex("content")));
        stored.close();
    }
}
