/*
 * The result message a ResultCallback receives with the method name; callers read nothing of it.
 */
package messaging;

public class Message2 {
}
