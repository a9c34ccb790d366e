/*
 * Base of the messages a push carries (connect events, remote commands, notifications, or any
 * other payload): the raw text the message was read from, and, for a payload no parser knew,
 * the whole payload as data.
 */
package messages;

public class BaseMessage {
    private String rawData;
    private String data;

    public String getRawData() {
        return rawData;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
