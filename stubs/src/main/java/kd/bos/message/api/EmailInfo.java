// Stand-in of the kd.bos platform: an e-mail for the mail service.
package kd.bos.message.api;

import java.util.ArrayList;
import java.util.List;

public class EmailInfo {
    private String title;
    private String contentMimeType;
    private String content;
    private List<String> receiver = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContentMimeType() {
        return contentMimeType;
    }

    public void setContentMimeType(String contentMimeType) {
        this.contentMimeType = contentMimeType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<String> getReceiver() {
        return receiver;
    }

    public void setReceiver(List<String> receiver) {
        this.receiver = receiver;
    }
}
