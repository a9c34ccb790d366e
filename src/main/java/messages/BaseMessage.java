/*
 * Base of the messages that arrive by push (commands, status events): the raw text the message
 * was parsed from, and the data of a message no parser recognised.
 */
package messages;

public class BaseMessage {
    private String rawMessage;
    private String data;

    public String getRawMessage() {
        return rawMessage;
    }

    public void setRawMessage(String rawMessage) {
        this.rawMessage = rawMessage;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
