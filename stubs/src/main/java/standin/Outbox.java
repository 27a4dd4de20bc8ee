// Stand-in of the kd.bos platform: the message centre's and the mail service's outbox, kept in memory
// for a run to read.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.message.api.EmailInfo;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class Outbox {
    public static final List<MessageInfo> MESSAGES = new CopyOnWriteArrayList<>();
    public static final List<EmailInfo> EMAILS = new CopyOnWriteArrayList<>();

    private Outbox() {
    }

    public static void clear() {
        MESSAGES.clear();
        EMAILS.clear();
    }
}
