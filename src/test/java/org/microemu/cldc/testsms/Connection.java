package org.microemu.cldc.testsms;

import javax.wireless.messaging.Message;

/**
 * For the tests only: a "testsms://" connection whose sends go through, so that a purchase can
 * complete. A test points SaveData.smsUrl at it.
 */
public class Connection extends org.microemu.cldc.sms.Connection {

    public javax.microedition.io.Connection open(String name) {
        return new Connection();
    }

    public void send(Message msg) {
    }
}
