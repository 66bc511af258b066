/*
 * Holder pairing an email with its thread messages; @Keep preserves it under code shrinking.
 */
package mobi.calrono.app.email.models;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class EmailThread {
    public EmailModel emailModel;
    public List<ThreadMessage> thread_messages;
}
