/*
 * Keeps attachment files on the local file system. An optional storeDirectory can replace the
 * inherited base location. When it is set, reads resolve paths under it, and prepareFileToView
 * copies a file from there into the inherited location if the file is not already there. When it
 * is null, both paths come from the superclass, so prepareFileToView has nothing to copy. download
 * and copyAttachmentContent reuse the inherited behaviour but with SUPPORTS propagation.
 */
package bralabex.web.service.support;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import bralabex.core.context.IgnoreComponentScanning;
import bralabex.core.util.ZFileUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.web.domain.Attachment;

/**
 * 该类允许自定义一个本地文件系统的物理路径(storeDirectory)来作为存放附件的区域。
 */
@Service
@Transactional("transactionManager")
@IgnoreComponentScanning
public class LocalFileStorageAttachmentService extends AbstractAttachmentService
{
  /** 自定义的附件存放区域，为空时使用父类的路径逻辑 */
  private Path storeDirectory;
  
  public void setStoreDirectory(Resource storeDirectory) throws Exception
  {
    // The resource's URI must map to a file-system Path; failures from getURI or Paths.get
    // propagate out of the setter.
    this.storeDirectory = Paths.get(storeDirectory.getURI());
  }

  @Override
  protected Path getUploadedFileAbsoluteStoredPath(HttpServletRequest request, Object relativeStorePath,
      boolean mkdirsIfNotExists)
  {
    // The mkdirsIfNotExists flag is passed on unchanged whichever base is used.
    if (storeDirectory != null)
    {
      // 调用父函数体，而传入的 storeDirectory 是自定义的
      return doGetUploadedFileAbsoluteStoredPath(request, storeDirectory, relativeStorePath, mkdirsIfNotExists);
    }
    
    // by default we use the inherit path logic.
    return super.getUploadedFileAbsoluteStoredPath(request, relativeStorePath, mkdirsIfNotExists);
  }

  @Override
  protected byte[] getFileContent(HttpServletRequest request, String storedFilePath) throws IOException
  {
    // The stored path is checked by assertSafePath before it is resolved. When storeDirectory is
    // set, the bytes are read from there.
    assertSafePath(storedFilePath);
    Path absoluteFilePath = getUploadedFileAbsoluteStoredPath(request, storedFilePath, false);
    return ZFileUtils.readBytes(absoluteFilePath);
  }

  /**
   * 父类路径下不存在该文件时，从自定义的存放区域拷贝过去。
   */
  @Override
  public void prepareFileToView(HttpServletRequest request, HttpServletResponse response, String fileStorageKey)
  {
    String storedFilePath = fileStorageKey;
    assertSafePath(storedFilePath);
    // Calls super on purpose to get the inherited location that viewers read from; going through
    // the override would return the storeDirectory path instead.
    Path requestFilePath = super.getUploadedFileAbsoluteStoredPath(request, storedFilePath, false);
    if (!Files.exists(requestFilePath))
    {
      // If this source file is also missing, the method returns without copying or failing.
      Path fileAbsolutePath = getUploadedFileAbsoluteStoredPath(request, storedFilePath, false);
      if (Files.exists(fileAbsolutePath))
      {
        try
        {
          // The copy does not replace existing files. A file appearing in between fails the copy
          // and becomes IllegalStateException. Files.copy does not create missing parent folders.
          ZFileUtils.mkdirsIfNotExists(requestFilePath.getParent());
          Files.copy(fileAbsolutePath, requestFilePath);
        }
        catch (IOException exception)
        {
          throw new IllegalStateException("failed to copy attachment file to : " + requestFilePath.toString(),
              exception);
        }
      }
    }
  }

  /**
   * Overridden only to change the transaction to SUPPORTS instead of the class-level default.
   */
  @Override
  @Transactional(value = "transactionManager", propagation = Propagation.SUPPORTS)
  public void download(HttpServletRequest request, HttpServletResponse response, String storedFilePath,
      String readableFileName) throws Exception
  {
    super.download(request, response, storedFilePath, readableFileName);
  }

  @Override
  @Transactional(value = "transactionManager", propagation = Propagation.SUPPORTS)
  public void copyAttachmentContent(HttpServletRequest request, Attachment<?> src, Attachment<?> target)
  {
    super.copyAttachmentContent(request, src, target);
  }
  
  @Override
  protected void assertCanCopyContent(HttpServletRequest request, Attachment<?> src, Attachment<?> target)
  {
    // The source must already have a stored file and the target none, so copying never overwrites
    // a target file.
    if (ZStringUtils.isEmpty(src.getStoredFilePath()))
      throw new IllegalArgumentException("'storedFilePath' of src attachment is not specified yet");
    if (ZStringUtils.notEmpty(target.getStoredFilePath()))
      throw new IllegalArgumentException("can not overwrite target attachment's file");
  }
}
