/*
 * Stand-in for the premium SMS (the billing service) behind Connector.open("sms://...").
 * It replaces the empty org.microemu.cldc.sms.Connection of microemu-jsr-120, which
 * serves the javax.wireless.messaging interfaces: the project's classes come first on
 * the class path. No SMS is sent: send() answers unpaid with an IOException, unless a
 * test's own call sets deliver. It keeps the address and text of the last message.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    /** Only a test sets this: the SMS is then delivered, that is paid. */
    public static boolean deliver = false;

    public static String lastAddress;

    public static String lastText;

    private String url;

    public javax.microedition.io.Connection open(String name) {
        url = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, url);
    }

    /**
     * Ignores the type and always returns a text message; JSR 120 gives a binary message for the
     * binary type and rejects unknown types.
     */
    public Message newMessage(String type, String address) {
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    public void send(Message message) throws IOException {
        lastAddress = message.getAddress();
        lastText = ((TextMessage) message).getPayloadText();
        if (!deliver) {
            throw new IOException("unpaid");
        }
    }

    /**
     * Fixed at one; JSR 120 counts the segments the payload needs.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("no incoming SMS");
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    static class Text implements TextMessage {

        private String address;

        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
