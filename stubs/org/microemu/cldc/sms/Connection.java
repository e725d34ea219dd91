/*
 * Billing stand-in: the emulator's "sms://" connection (MicroEmulator's Connector looks up
 * org.microemu.cldc.<scheme>.Connection). The phone has no network to send a paid SMS through, so
 * every send fails and nothing is ever paid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String data) {
            }
        };
    }

    public void send(Message msg) throws IOException {
        throw new IOException("SMS to " + address + " not sent: no network");
    }

    public void close() {
    }
}
