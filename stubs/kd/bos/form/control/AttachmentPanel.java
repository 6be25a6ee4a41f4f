/* Stand-in for the host platform: an attachment panel; keeps the attachments uploaded into it (maps with "url", "name", ...). */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> attachmentData = new ArrayList<>();

    public void upload(List<Map<String, Object>> attachments) {
        attachmentData.addAll(attachments);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }
}
