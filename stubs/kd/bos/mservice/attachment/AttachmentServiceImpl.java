/* Stand-in for the host platform: the attachment service found through ServiceFactory; private mode follows the setting "attachment.privacy.enable". */
package kd.bos.mservice.attachment;

import kd.bos.util.ConfigurationUtil;

public class AttachmentServiceImpl implements IAttachmentService {

    @Override
    public boolean checkFilePermission() {
        return Boolean.parseBoolean(ConfigurationUtil.getString("attachment.privacy.enable", "false"));
    }
}
