// Stand-in of the kd.bos platform: the mail service; a sent e-mail goes to the in-memory outbox.
package kd.bos.message.service.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.message.api.EmailInfo;
import standin.Outbox;

public class EmailHandler {

    /** Sends the e-mail; code "0" means sent, "1" that it had no receiver. */
    public static Map<String, Object> sendEmail(EmailInfo emailInfo) {
        Map<String, Object> result = new HashMap<>();
        if (emailInfo.getReceiver() == null || emailInfo.getReceiver().isEmpty()) {
            result.put("code", "1");
            result.put("description", "no receiver");
            return result;
        }
        // Only stored in this stub; no mail goes out, as the platform's handler would send.
        Outbox.EMAILS.add(emailInfo);
        result.put("code", "0");
        result.put("description", "success");
        return result;
    }
}
