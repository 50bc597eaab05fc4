/*
 * Keeps uploaded files as plain files under a configurable store directory, with the stored path
 * itself as the storage key. Reads join that path to the store directory after a path check.
 * Viewing makes sure the file sits under the path the base class resolves, copying it from the
 * store directory when it is missing there. download and copyAttachmentContent override the
 * class-wide transaction with SUPPORTS.
 */
package bralabex.web.attachment.support;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.Resource;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

import bralabex.web.domain.Attachment;
import bralabex.core.util.ZFileUtils;
import bralabex.core.util.ZStringUtils;

@Transactional("transactionManager")
public class LocalFileStorageAttachmentService extends AbstractAttachmentService {

    private Path storeDirectory;

    /**
     * Takes a String, a Path or a Spring Resource; any other type leaves the field as it was, and
     * null fails the assertion.
     */
    public void setStoreDirectory(Object storeDirectory) {
        Assert.notNull(storeDirectory, "[storeDirectory] is required");
        if (storeDirectory instanceof String) {
            this.storeDirectory = Paths.get(storeDirectory.toString());
        } else if (storeDirectory instanceof Path) {
            this.storeDirectory = (Path) storeDirectory;
        } else if (storeDirectory instanceof Resource) {
            try {
                // The Resource's URI must map to a file-system path; any failure becomes
                // IllegalArgumentException.
                this.storeDirectory = Paths.get(((Resource) storeDirectory).getURI());
            } catch (Exception exception) {
                throw new IllegalArgumentException("failed to get URI of: " + storeDirectory);
            }
        }
    }

    public Path getStorePath() {
        return this.storeDirectory;
    }

    @Override
    public boolean isExternalStorage() {
        // False makes the base service treat keys as stored file paths, not 'attClass,attId' keys.
        return false;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        super.afterPropertiesSet();
        // Unset means a bralabex folder in the user's home, e.g. user.home /home/u gives
        // /home/u/bralabex.
        if (this.storeDirectory == null) {
            // user directory
            this.storeDirectory = Paths.get(System.getProperty("user.home")).resolve("bralabex");
        }
        logger.info("service is enabled with store directory " + storeDirectory.toString());
    }

    @Override
    protected String getFileExtension(String fileStorageKey) {
        // The key is the relative path itself, so the extension is read from it directly.
        return ZFileUtils.getExtension(fileStorageKey);
    }

    @Override
    protected Path getUploadedFileAbsoluteStoredPath(HttpServletRequest request, Object relativeStorePath, boolean mkdirsIfNotExists) {
        // Resolves under storeDirectory, whereas the base implementation resolves its own
        // location.
        return doGetUploadedFileAbsoluteStoredPath(request, this.storeDirectory, relativeStorePath, mkdirsIfNotExists);
    }

    @Override
    protected byte[] getFileContent(HttpServletRequest request, String storedFilePath) throws IOException {
        // Checked before the path is built, so no unchecked key reaches the file system.
        assertSafePath(storedFilePath);
        Path absoluteFilePath = getUploadedFileAbsoluteStoredPath(request, storedFilePath, false);
        return ZFileUtils.readBytes(absoluteFilePath);
    }

    @Override
    public void prepareFileToView(HttpServletRequest request, HttpServletResponse response, String fileStorageKey) {
        // A comma marks an external-storage key, which this service cannot serve.
        if (fileStorageKey.indexOf(',') >= 0) {
            throw new IllegalArgumentException("invalid file path : " + fileStorageKey);
        }
        String storedFilePath = fileStorageKey;
        assertSafePath(storedFilePath);
        // first check file under app path
        Path requestFilePath = super.getUploadedFileAbsoluteStoredPath(request, storedFilePath, false);
        if (Files.exists(requestFilePath)) {
            // Already there, so nothing is copied.
            return;
        }
        // find from file absolute path
        Path fileAbsolutePath = getUploadedFileAbsoluteStoredPath(request, storedFilePath, false);
        // When the file is in neither place, the method returns without error.
        if (Files.exists(fileAbsolutePath)) {
            // copy to app path
            try {
                // Parent directories are created first, because Files.copy fails when they are
                // missing; the target is known to be absent, so the copy's default no-overwrite
                // rule does not trip.
                ZFileUtils.mkdirsIfNotExists(requestFilePath.getParent());
                Files.copy(fileAbsolutePath, requestFilePath);
            } catch (IOException exception) {
                throw new IllegalStateException("failed to copy attachment file to : " + requestFilePath.toString(), exception);
            }
        }
    }

    @Override
    @Transactional(value = "transactionManager", propagation = Propagation.SUPPORTS)
    public void download(HttpServletRequest request, HttpServletResponse response, String storedFilePath, String readableFileName) throws Exception {
        // Delegates unchanged; only the transaction mode differs.
        super.download(request, response, storedFilePath, readableFileName);
    }

    @Override
    @Transactional(value = "transactionManager", propagation = Propagation.SUPPORTS)
    public void copyAttachmentContent(HttpServletRequest request, Attachment<?> src, Attachment<?> target) {
        // Delegates unchanged; only the transaction mode differs, and base checks such as
        // assertCanCopyContent still apply.
        super.copyAttachmentContent(request, src, target);
    }

    @Override
    protected void assertCanCopyContent(HttpServletRequest request, Attachment<?> src, Attachment<?> target) {
        // A copy needs a source that already has a file and a target that has none, so an existing
        // file is never replaced.
        if (ZStringUtils.isEmpty(src.getStoredFilePath())) {
            throw new IllegalArgumentException("'storedFilePath' of src attachment is not specified yet");
        }
        if (ZStringUtils.notEmpty(target.getStoredFilePath())) {
            throw new IllegalArgumentException("can not overwrite target attachment's file");
        }
    }

}
