// Stand-in of the kd.bos platform: one print request (records of a form printed with one template).
package kd.bos.print;

import java.util.ArrayList;
import java.util.List;

public class PrintJob {
    private final String pageId;
    private final String formId;
    private List<Object> billIds = new ArrayList<>();
    private String templateId;

    public PrintJob(String pageId, String formId) {
        this.pageId = pageId;
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getFormId() {
        return formId;
    }

    public List<Object> getBillIds() {
        return billIds;
    }

    public void setBillIds(List<Object> billIds) {
        this.billIds = billIds;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }
}
