/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no package registry serves:
 * only the members that SmsMessenger calls. The handset provides the real one.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String text);
}
