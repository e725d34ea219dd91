package org.microemu.cldc.testsms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * For the tests only: a "testsms://" connection whose sends go through, so that a purchase can
 * complete. A test points SaveData.smsUrl at it.
 */
public class Connection implements ClosedConnection, MessageConnection {

    public static int sent;

    public javax.microedition.io.Connection open(String name) {
        return new Connection();
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            private String text;

            public void setPayloadText(String data) {
                text = data;
            }

            public String getPayloadText() {
                return text;
            }
        };
    }

    public void send(Message msg) {
        sent++;
    }

    public void close() {
    }
}
