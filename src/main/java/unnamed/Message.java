package unnamed;

/**
 * One entry of the message queue (messageQueue): a text shown in the field's text box, one at a time.
 */
public final class Message {
    public String text;
}
