package bralabex.web.attachment;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

import bralabex.attachment.domain.Attachment;
import bralabex.data.jpa.CommonDao;

/**
 * Attachment operations for web requests. An attachment is addressed by attachmentId, and uploads
 * tie a file to a record through linkCategory, linkedId and linkedEntity.
 */
public interface AttachmentService {

    boolean isExternalStorage();

    CommonDao getDao();

    void preRemoveAttachment(Attachment<?> attachment);

    void postRemoveAttachment(Attachment<?> attachment);

    void upload(HttpServletRequest request, HttpServletResponse response, MultipartFile multipartFile,
                String linkCategory, String linkedId, String linkedEntity, String description);

    /**
     * Only download declares a checked exception, so its callers must handle or propagate it.
     */
    void download(HttpServletRequest request, HttpServletResponse response, String attachmentId, String representId)
            throws Exception;

    void prepareFileToView(HttpServletRequest request, HttpServletResponse response, String attachmentId);

    void viewFileInResponse(HttpServletRequest request, HttpServletResponse response, String attachmentId);

    void attachFile(HttpServletRequest request, MultipartFile multipartFile, String linkCategory, String linkedId,
                    String linkedEntity);

    void deleteAttachmentContent(HttpServletRequest request, String attachmentId, String fileName, String contentType);

    void copyAttachmentContent(HttpServletRequest request, Attachment<?> source, Attachment<?> target);

}
