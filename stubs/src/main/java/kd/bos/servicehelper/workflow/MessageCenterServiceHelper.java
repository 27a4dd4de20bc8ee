// Stand-in of the kd.bos platform: the message centre; a sent message goes to the in-memory outbox.
package kd.bos.servicehelper.workflow;

import kd.bos.workflow.engine.msg.info.MessageInfo;
import standin.Outbox;
import standin.Store;

public class MessageCenterServiceHelper {

    /** Sends the message and returns its id; 0 when it has no receiver. */
    public static Long sendMessage(MessageInfo message) {
        if (message.getUserIds() == null || message.getUserIds().isEmpty()) {
            return 0L;
        }
        Outbox.MESSAGES.add(message);
        return Store.newId();
    }
}
