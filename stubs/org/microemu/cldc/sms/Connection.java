/*
 * Stand-in for the handset's SMS service and the network's SMS centre, which MicroEmulator
 * does not have: its Connector opens "sms://" URLs through this class. The one of the same name
 * in microemu-jsr-120 does nothing; this one comes ahead of it on the classpath.
 *
 * Within this machine it does the real work. A client connection ("sms://+5550000") sends:
 * every message is printed as "SMS to <number>: <text>", and one whose address names a port
 * ("sms://+5550000:50000") is delivered to the server connection that listens on that port in
 * this emulator ("sms://:50000"), whose MessageListener is told. An address without a number is
 * refused. Messages from outside reach a listening port through a folder: each file put in
 * sms-inbox/<port>/ (the folder is set by the system property sms.inbox) is one message, its
 * text the file's content, its sender the file's name; it is delivered and the file removed.
 * A file is put there whole: written beside the folder, then moved in.
 * A port opened again is taken over by the newer server connection.
 */
package org.microemu.cldc.sms;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection, Runnable {
    private static final Hashtable listening = new Hashtable();

    private String address;
    private String port;
    private final Vector inbox = new Vector();
    private MessageListener listener;
    private boolean open;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        String number = number(name);
        connection.port = port(name);
        if (number.length() == 0 && connection.port != null) {
            connection.open = true;
            listening.put(connection.port, connection);
            Thread watcher = new Thread(connection);
            watcher.setDaemon(true);
            watcher.start();
        }
        return connection;
    }

    private static String number(String address) {
        String rest = address.startsWith("sms://") ? address.substring(6) : address;
        int colon = rest.indexOf(':');
        return colon < 0 ? rest : rest.substring(0, colon);
    }

    private static String port(String address) {
        String rest = address.startsWith("sms://") ? address.substring(6) : address;
        int colon = rest.indexOf(':');
        return colon < 0 ? null : rest.substring(colon + 1);
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    /**
     * The type is ignored and a text message always comes back, unlike JSR 120, where "binary"
     * gives a BinaryMessage.
     */
    public Message newMessage(String type, String address) {
        Sms sms = new Sms();
        sms.setAddress(address);
        return sms;
    }

    // a text is sent in parts of 160 characters
    public int numberOfSegments(Message message) {
        String text = ((TextMessage) message).getPayloadText();
        return text == null || text.length() == 0 ? 1 : (text.length() + 159) / 160;
    }

    public void send(Message message) throws IOException {
        String to = message.getAddress();
        if (to == null || number(to).length() == 0) {
            throw new IOException("no number to send to: " + to);
        }
        String text = ((TextMessage) message).getPayloadText();
        System.out.println("SMS to " + number(to) + ": " + text);
        String toPort = port(to);
        if (toPort != null) {
            Connection server = (Connection) listening.get(toPort);
            if (server != null) {
                Sms delivered = new Sms();
                delivered.setAddress("sms://" + number(to));
                delivered.setPayloadText(text);
                server.deliver(delivered);
            }
        }
    }

    private void deliver(Sms sms) {
        sms.timestamp = new Date();
        synchronized (inbox) {
            inbox.addElement(sms);
            inbox.notifyAll();
        }
        MessageListener told = listener;
        if (told != null) {
            told.notifyIncomingMessage(this);
        }
    }

    public Message receive() throws IOException {
        synchronized (inbox) {
            while (inbox.isEmpty()) {
                if (!open) {
                    throw new IOException("connection closed");
                }
                try {
                    inbox.wait();
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
            }
            Message message = (Message) inbox.elementAt(0);
            inbox.removeElementAt(0);
            return message;
        }
    }

    /**
     * This stub takes a listener on a client connection too, where JSR 120 throws IOException.
     */
    public void setMessageListener(MessageListener listener) {
        this.listener = listener;
    }

    public void close() {
        if (open) {
            open = false;
            if (listening.get(port) == this) {
                listening.remove(port);
            }
            synchronized (inbox) {
                inbox.notifyAll();
            }
        }
    }

    // watches sms-inbox/<port>/ while the server connection is open and the newest on its port
    public void run() {
        File folder = new File(System.getProperty("sms.inbox", "sms-inbox"), port);
        while (open && listening.get(port) == this) {
            String[] names = folder.list();
            if (names != null) {
                Arrays.sort(names);
                for (int i = 0; i < names.length; i++) {
                    File file = new File(folder, names[i]);
                    try {
                        byte[] data = new byte[(int) file.length()];
                        DataInputStream in = new DataInputStream(new FileInputStream(file));
                        in.readFully(data);
                        in.close();
                        file.delete();
                        Sms sms = new Sms();
                        sms.setAddress("sms://" + names[i]);
                        sms.setPayloadText(new String(data, "UTF-8"));
                        deliver(sms);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static class Sms implements TextMessage {
        private String address;
        private String text;
        private Date timestamp;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
