/* Stand-in for the host platform: the attachment service; checkFilePermission tells whether files are in private mode. */
package kd.bos.mservice.attachment;

public interface IAttachmentService {

    boolean checkFilePermission();
}
