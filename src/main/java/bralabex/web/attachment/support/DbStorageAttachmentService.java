/*
 * Keeps attachment bytes as rows of a content entity, saved through a separate DAO; each
 * attachment holds the content row's id in externalStorageRef. Saving reads the upload bytes, runs
 * the inherited save, removes any earlier content row, then persists a new one and stores its id
 * on the attachment. Reads take either a plain stored path, served from disk, or an
 * 'attClass,attId' key that leads to the attachment and then its content. Viewing writes the
 * content to the attachment's stored path when no file is there yet. The content class comes from
 * a pluggable resolver; by default it is found by name in the attachment's package and then
 * cached.
 */
package bralabex.web.attachment.support;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

import bralabex.web.domain.Attachment;
import bralabex.web.domain.AttachmentContent;
import bralabex.core.util.WamUtils;
import bralabex.core.util.ZFileUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.web.DataNotFoundException;
import bralabex.data.domain.UuidEntity;
import bralabex.data.domain.support.OneToManyInfo;
import bralabex.data.jpa.CommonDao;
import bralabex.web.BadRequestException;

@Transactional("transactionManager")
public class DbStorageAttachmentService extends ExternalStorageAttachmentService {

    /**
     * DAO for content rows only; attachments themselves go through the inherited readWriteDao.
     */
    @Resource
    protected CommonDao attachmentContentDao;
    /**
     * Optional; when no resolver bean exists, afterPropertiesSet fills in the name-based default.
     */
    @Autowired(required = false)
    protected AttachmentContentTypeResolver typeResolver;

    public CommonDao getAttachmentContentDao() {
        return attachmentContentDao;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Every content lookup, save and copy calls typeResolver, so it must be non-null before
        // first use.
        if (typeResolver == null) {
            typeResolver = new GlobalAttachmentContentTypeResolver();
        }
    }

    @Override
    protected String getFileExtension(String fileStorageKey) {
        // findAttachment needs an 'attClass,attId' key and throws when the key is malformed or no
        // row matches, so the extension always comes from the uploaded file name.
        Attachment attachment = findAttachment(fileStorageKey);
        return ZFileUtils.getExtension(attachment.getUploadedFileName());
    }

    @Override
    protected byte[] getFileContent(HttpServletRequest request, String fileStorageKey) throws IOException {
        // No comma gives -1 and a leading comma gives 0, so "a/b.png" and ",x" take the path
        // branch, while "com.x.Att,42" (comma at 9) takes the database branch.
        int spIndex = fileStorageKey.indexOf(',');
        if (spIndex <= 0) {
            // a plain stored file path rather than an 'attClass,attId' key
            super.assertSafePath(fileStorageKey);
            // false: a read must not create directories.
            Path path = getUploadedFileAbsoluteStoredPath(request, fileStorageKey, false);
            if (Files.exists(path)) {
                return ZFileUtils.readBytes(path);
            }
            // A missing file is reported as a bad request, not as data not found.
            throw new BadRequestException(fileStorageKey + " => file does not exist");
        } else {
            Attachment attachment = findAttachment(fileStorageKey);
            // throwOnNotFound true, so a null ref or a missing content row raises instead of
            // returning null.
            AttachmentContent content = findAttachmentContent(attachment, true);
            return content.getContent();
        }
    }

    /**
     * SUPPORTS joins a caller's transaction when there is one and otherwise runs without one.
     */
    @Transactional(value = "transactionManager", propagation = Propagation.SUPPORTS)
    public AttachmentContent findAttachmentContent(Attachment<?> attachment, boolean throwOnNotFound) {
        // Resolved before the null check, so even a call that returns null may run the resolver's
        // first-time package search.
        Class<?> contentClass = typeResolver.resolveContentClass(attachment);
        String externalStorageRef = attachment.getExternalStorageRef();
        // Only null counts as "no content"; an empty ref still reaches the DAO lookup.
        if (externalStorageRef == null) {
            if (throwOnNotFound) {
                throw new IllegalArgumentException("[externalStorageRef] of the " + attachment.toString() + " can not be null");
            }
            return null;
        }
        // The content row's id equals the attachment's externalStorageRef.
        AttachmentContent content = (AttachmentContent) this.attachmentContentDao.find(contentClass, externalStorageRef);
        if (content == null && throwOnNotFound) {
            throw new DataNotFoundException("can not find attachment content by id : " + attachment.getExternalStorageRef());
        }
        return content;
    }

    /**
     * Calls the inherited saveAttachment directly, skipping the override in this class.
     */
    protected void super$saveAttachment(HttpServletRequest request, MultipartFile file,
            Attachment<UuidEntity> attachment, UuidEntity root, OneToManyInfo attFieldInfo) {
        super.saveAttachment(request, file, attachment, root, attFieldInfo);
    }

    @Override
    protected void saveAttachment(HttpServletRequest request, MultipartFile file, Attachment<UuidEntity> attachment, UuidEntity root, OneToManyInfo attFieldInfo) {
        byte[] buf = null;
        try {
            // Bytes are read first, so a read failure aborts before the attachment or any content
            // row changes.
            buf = file.getBytes();
        } catch (Exception exception) {
            throw new UnsupportedOperationException("failed to get file content from request : " + request.getRequestURI(), exception);
        }
        // check current storage key first
        AttachmentContent oldContent = null;
        // The old content is found from the ref as it was before the inherited save ran; a stale
        // ref gives null here (throwOnNotFound false), and then nothing is removed.
        if (ZStringUtils.notEmpty(attachment.getExternalStorageRef())) {
            oldContent = findAttachmentContent(attachment, false);
        }
        super$saveAttachment(request, file, attachment, root, attFieldInfo);

        // The old row is removed only after the inherited save has returned without an exception.
        if (oldContent != null) {
            replaceOldContent(oldContent);
        }
        AttachmentContent newContent = newContentInstance(attachment);
        prepareAttachmentContentToSave(attachment, newContent, buf);
        // The new row's id is read right after persist, so it must be set once persist returns.
        this.attachmentContentDao.persist(newContent);
        attachment.setExternalStorageRef(newContent.getId());
    }

    /**
     * Hook for dropping superseded content; by default it removes the row.
     */
    protected void replaceOldContent(AttachmentContent oldContent) {
        this.attachmentContentDao.smartRemove(oldContent);
    }

    public AttachmentContent newContentInstance(Attachment<?> attachment) {
        Class<?> attContentClass = typeResolver.resolveContentClass(attachment);
        // The instance's type follows the resolver, so it matches what findAttachmentContent later
        // looks up.
        return (AttachmentContent) ZReflectionUtils.newInstance(attContentClass);
    }

    protected void prepareAttachmentContentToSave(Attachment attachment, AttachmentContent content, byte[] bytes) {
        content.setAttachmentId(attachment.getId());
        // Size comes from the attachment, not from bytes.length, and the extension from the
        // uploaded file name.
        content.setFileSize(attachment.getFileSize());
        content.setFileExtension(ZFileUtils.getExtension(attachment.getUploadedFileName()));
        content.setContent(bytes);
    }

    @Override
    @Transactional(value = "transactionManager", propagation = Propagation.SUPPORTS)
    public void prepareFileToView(HttpServletRequest request, HttpServletResponse response, String fileStorageKey) {
        // Needs an 'attClass,attId' key; a plain path makes findAttachment throw.
        Attachment attachment = findAttachment(fileStorageKey);
        Path fileAbsolutePath = super.getUploadedFileAbsoluteStoredPath(request, attachment.getStoredFilePath(), false);
        // An existing file is left as it is; only a missing one is filled from the content row,
        // which must then exist.
        if (!Files.exists(fileAbsolutePath)) {
            AttachmentContent content = findAttachmentContent(attachment, true);

            try {
                ZFileUtils.writeBytes(content.getContent(), fileAbsolutePath);
            } catch (IOException exception) {
                String msg = "failed to write file content to : " + fileAbsolutePath;
                logger.error(msg, exception);
                // Logged, then rethrown unchecked, which under Spring's default rules rolls back
                // an active transaction.
                throw new IllegalStateException(msg, exception);
            }
        }
    }

    @Override
    public void preRemoveAttachment(Attachment<?> attachment) {
        // Runs before the attachment row is removed, so the content row goes first.
        deleteExternalStorage(attachment);
    }

    @Override
    public void deleteExternalStorage(Attachment<?> attachment) {
        if (attachment == null) {
            throw new IllegalArgumentException("[attachment] can not be null");
        }
        // find content by id
        AttachmentContent content = findAttachmentContent(attachment, false);
        if (content != null) {
            this.attachmentContentDao.smartRemove(content);
        }
    }

    @Override
    protected void assertCanCopyContent(HttpServletRequest request, Attachment<?> src, Attachment<?> target) {
        // The source must point to content and the target must not, so a copy never replaces
        // existing content.
        if (ZStringUtils.isEmpty(src.getExternalStorageRef())) {
            throw new IllegalArgumentException("[externalStorageRef] of src attachment must be specified");
        }
        if (ZStringUtils.notEmpty(target.getExternalStorageRef())) {
            throw new IllegalArgumentException("[externalStorageRef] of target attachment must not be specified");
        }
    }

    @Override
    protected void doCopyExternalStorage(HttpServletRequest request, Attachment<?> src, Attachment<?> target) {
        // Checked again here, and a failure here is an IllegalStateException rather than an
        // IllegalArgumentException.
        if (ZStringUtils.isEmpty(src.getExternalStorageRef())) {
            throw new IllegalStateException("[externalStorageRef] of the src attachment must be specified");
        }

        AttachmentContent srcContent = findAttachmentContent(src, true);
        // The class is resolved from the target, so source and target may use different content
        // classes.
        Class<?> contentClass = typeResolver.resolveContentClass(target);
        AttachmentContent targetContent = (AttachmentContent) ZReflectionUtils.newInstance(contentClass);
        // The target is saved first because its id is copied into the new content's attachmentId.
        this.readWriteDao.persistOrMerge(target);
        targetContent.setAttachmentId(target.getId());
        targetContent.setFileSize(srcContent.getFileSize());
        targetContent.setFileExtension(srcContent.getFileExtension());
        targetContent.setContent(srcContent.getContent());
        this.attachmentContentDao.persist(targetContent);
        // The ref is set after persist, from the id the content row now has.
        target.setExternalStorageRef(targetContent.getId());
    }

    /**
     * Maps an attachment to the entity class its content is stored in.
     */
    public static interface AttachmentContentTypeResolver {

        public Class<?> resolveContentClass(Attachment attachment);
    }

    public static class GlobalAttachmentContentTypeResolver implements AttachmentContentTypeResolver {

        /**
         * Once set, by the setter or by the first resolve, it is returned for every attachment,
         * whatever that attachment's package.
         */
        private Class<?> globalAttachmentContentType;

        public void setGlobalAttachmentContentType(Class<?> globalAttachmentContentType) {
            this.globalAttachmentContentType = globalAttachmentContentType;
        }

        /**
         * The order sets the priority: when both classes exist, CustomAttachmentContent wins.
         */
        protected String[] getPossibleTypeNames() {
            return new String[]{"CustomAttachmentContent", "GlobalAttachmentContent"};
        }

        @Override
        public Class<?> resolveContentClass(Attachment attachment) {
            // First call only: looks for the names in the concrete attachment class's package,
            // e.g. com.x.domain gives com.x.domain.CustomAttachmentContent. Names that fail to
            // load are skipped, and the first that loads is taken.
            if (globalAttachmentContentType == null) {
                Class<?> attachmentClass = WamUtils.findConcreteClass(attachment.getClass());
                String pkgPrefix = attachmentClass.getPackage().getName() + ".";
                // find by possible names
                for (String name : getPossibleTypeNames()) {
                    try {
                        globalAttachmentContentType = ZReflectionUtils.resolveClassName(pkgPrefix + name, attachmentClass.getClassLoader());
                        break;
                    } catch (Exception e) {
                        // ignore
                    }
                }
                // Reached when neither name loaded and no type was set.
                if (globalAttachmentContentType == null) {
                    throw new IllegalStateException("type of AttachmentContent must be specified");
                }
            }
            return globalAttachmentContentType;
        }
    }
}
