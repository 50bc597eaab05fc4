/*
 * Declares the operations the web layer uses to store, serve, replace, delete and copy attachment
 * files, each taking the servlet request (plus the response when output is written) and naming
 * files or owners by plain strings.
 */
package bralabex.web.attachment;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

import bralabex.web.domain.Attachment;
import bralabex.data.jpa.CommonDao;

/**
 * Attachment operations for web requests. A stored file is addressed by its fileStorageKey; uploads
 * tie a file to an owner entity through the owner's class and one-to-many property.
 */
public interface AttachmentService {

    boolean isExternalStorage();

    CommonDao getDao();

    void preRemoveAttachment(Attachment<?> attachment);

    void postRemoveAttachment(Attachment<?> attachment);

    /**
     * The owner is given by class name, one-to-many property and id, all as strings, while
     * propertiesInJson carries further attachment properties as JSON text.
     */
    void upload(HttpServletRequest request, HttpServletResponse response, MultipartFile multipartFile,
                String ownerClassName, String oneToManyProperty, String ownerId, String propertiesInJson);

    /**
     * Declared to throw any exception, so callers must handle or pass on failures while the file
     * is sent.
     */
    void download(HttpServletRequest request, HttpServletResponse response, String fileStorageKey, String readableFileName)
            throws Exception;

    void prepareFileToView(HttpServletRequest request, HttpServletResponse response, String fileStorageKey);

    void viewFileInResponse(HttpServletRequest request, HttpServletResponse response, String fileStorageKey);

    /**
     * Unlike upload, this names an existing attachment by attachmentId rather than an owner by its
     * id.
     */
    void attachFile(HttpServletRequest request, MultipartFile multipartFile, String ownerClassName, String oneToManyProperty,
                    String attachmentId);

    void deleteAttachmentContent(HttpServletRequest request, String ownerClassName, String oneToManyProperty, String attachmentId);

    void copyAttachmentContent(HttpServletRequest request, Attachment<?> source, Attachment<?> target);

}
