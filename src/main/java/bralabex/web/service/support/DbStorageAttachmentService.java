/*
 * Stores attachment bytes as AttachmentContent rows in the database, found through the
 * attachment's externalStorageRef. Saving reads the upload's bytes and lets the superclass store
 * the attachment itself. It then deletes any earlier content row and persists a new one, whose id
 * goes back into the attachment. Reading and viewing turn a "class,id" storage key into an
 * attachment and look up its row through typeResolver. Viewing writes the bytes to the local path
 * only when no file exists there yet. typeResolver gets its default in afterPropertiesSet, which
 * therefore has to run before any content lookup.
 */
package bralabex.web.service.support;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.multipart.MultipartFile;

import bralabex.core.context.IgnoreComponentScanning;
import bralabex.core.util.WamUtils;
import bralabex.core.util.ZFileUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.UuidEntity;
import bralabex.data.domain.support.OneToManyInfo;
import bralabex.data.jpa.CommonDao;
import bralabex.web.DataNotFoundException;
import bralabex.web.domain.Attachment;
import bralabex.web.domain.AttachmentContent;

/**
 * 利用数据库来存储附件。
 */
@Service
@Transactional("transactionManager")
@IgnoreComponentScanning
public class DbStorageAttachmentService extends AbstractAttachmentService implements InitializingBean
{
  /**
   * Handles only content rows; the attachment entities themselves go through the inherited
   * readWriteDao.
   */
  @Resource
  protected CommonDao attachmentContentDao;
  
  /**
   * 解析 {@link Attachment} 对应的 {@link AttachmentContent} 具体类型。
   * 未注入时默认使用 {@link GlobalAttachmentContentTypeResolver}。
   * <p>
   * see {@link #attachmentContentDao}
   */
  protected @Autowired(required = false) AttachmentContentTypeResolver typeResolver;

  @Override
  public boolean keepUploadedFileInLocal()
  {
    return false;
  }

  public CommonDao getAttachmentContentDao()
  {
    return attachmentContentDao;
  }

  @Override
  public void afterPropertiesSet() throws Exception
  {
    // Spring calls this after injection; the default resolver is set only when no resolver was
    // autowired, since the dependency is optional.
    if (typeResolver == null)
      typeResolver = new GlobalAttachmentContentTypeResolver();

  }

  /**
   * Here the key is the "class,id" form parsed by findAttachment, not a path. A missing content
   * row raises DataNotFoundException because throwOnNotFound is true.
   */
  @Override
  protected byte[] getFileContent(HttpServletRequest request, String fileStorageKey) throws IOException
  {
    Attachment attachment = findAttachment(fileStorageKey);
    AttachmentContent content = findAttachmentContent(attachment, true);
    return content.getContent();
  }

  protected Attachment<?> findAttachment(String fileStorageKey)
  {
    // fileStorageKey 形如 'attClass,attId'
    int spIndex = fileStorageKey.indexOf(',');
    // Only the first comma splits the key. For "a.B,7", spIndex is 3 and the length is 5, so the
    // class is "a.B" and the id is "7". A key with no comma (-1), a leading comma (0) or a
    // trailing comma is rejected.
    if (spIndex > 0 && spIndex != fileStorageKey.length() - 1)
    {
      String attClassName = fileStorageKey.substring(0, spIndex);
      // The class name is resolved with the class loader that loaded UuidEntity.
      Class<?> attClass = ZReflectionUtils.resolveClassName(attClassName, UuidEntity.class.getClassLoader());
      String id = fileStorageKey.substring(spIndex + 1);
      Attachment attachment = (Attachment) readWriteDao.find(attClass, id);
      if (attachment == null)
        throw new DataNotFoundException("can not find attachment with : " + fileStorageKey);
      else
        return attachment;
    }
    else
      throw new IllegalArgumentException("[fileStorageKey] must like 'attClass,attId', but the given is : "
          + fileStorageKey);
  }

  @Transactional(value = "transactionManager", propagation = Propagation.SUPPORTS)
  public AttachmentContent findAttachmentContent(Attachment<?> attachment, boolean throwOnNotFound)
  {
    Assert.notNull(attachment);

    // The content row is fetched by externalStorageRef as its id, in the class the resolver picks.
    // A null ref throws even when throwOnNotFound is false. A missing row returns null only when
    // throwOnNotFound is false.
    Class<?> contentClass = typeResolver.resolveClass(attachment);
    String externalStorageRef = attachment.getExternalStorageRef();
    if (externalStorageRef == null)
      throw new IllegalArgumentException("[externalStorageRef] of the " + attachment.toString() + " can not be null");

    AttachmentContent content = (AttachmentContent) attachmentContentDao.find(contentClass, externalStorageRef);
    if (content == null && throwOnNotFound)
      throw new DataNotFoundException("can not find attachment content by id : " + attachment.getExternalStorageRef());

    return content;
  }

  /**
   * Calls the inherited saveAttachment under its own name. The override goes through this method,
   * so a subclass can replace just this step.
   */
  protected void super$saveAttachment(HttpServletRequest request, MultipartFile file,
      Attachment<UuidEntity> attachment, UuidEntity root, OneToManyInfo attFieldInfo)
  {
    super.saveAttachment(request, file, attachment, root, attFieldInfo);
  }

  @Override
  protected void saveAttachment(HttpServletRequest request, MultipartFile file, Attachment<UuidEntity> attachment,
      UuidEntity root, OneToManyInfo attFieldInfo)
  {
    byte[] buf = null;
    try
    {
      // Any failure while reading the upload is rethrown with the request URI, before any stored
      // data has changed.
      buf = file.getBytes();
    }
    catch (Exception exception)
    {
      throw new UnsupportedOperationException("failed to get file content from request : " + request.getRequestURI(),
          exception);
    }

    // step.1 : 查找旧的内容
    AttachmentContent oldContent = null;
    // A new attachment has no content row yet, so the lookup is skipped. Passing false lets a
    // missing old row be ignored instead of failing the save.
    if (!attachment.isNew())
      oldContent = findAttachmentContent(attachment, false);
    // step.2 super
    super$saveAttachment(request, file, attachment, root, attFieldInfo);

    // The old row is removed before the new one is persisted, so the attachment never ends up
    // referring to two rows.
    if (oldContent != null)
    {
      replaceOldContent(oldContent);
    }

    // step.3 存入新内容
    AttachmentContent newContent = newContentInstance(attachment);
    prepareAttachmentContentToSave(attachment, newContent, buf);
    attachmentContentDao.persist(newContent);
    // The new row's getRealityId, not getId, becomes the reference that later lookups use as the
    // row id.
    attachment.setExternalStorageRef(newContent.getRealityId());
  }

  /**
   * Subclasses can override this hook; by default the previous content row is deleted outright.
   */
  protected void replaceOldContent(AttachmentContent oldContent)
  {
    attachmentContentDao.remove(oldContent);
  }

  /**
   * 返回一个 {@link #findAttachmentContent(Attachment, boolean)} 可以返回的类型
   */
  public AttachmentContent newContentInstance(final Attachment<?> attachment)
  {
    // Uses the same resolver as findAttachmentContent, so the new row has the class that later
    // lookups will search.
    Class<?> contentClass = typeResolver.resolveClass(attachment);
    return (AttachmentContent) ZReflectionUtils.newInstance(contentClass);
  }

  @SuppressWarnings("rawtypes")
  protected void prepareAttachmentContentToSave(Attachment attachment, AttachmentContent content, byte[] bytes)
  {
    content.setAttachmentId(attachment.getId());
    content.setFileSize(attachment.getFileSize());
    // The extension comes from the uploaded file name, while the size is taken from the
    // attachment.
    content.setFileExtension(ZFileUtils.getExtension(attachment.getUploadedFileName()));
    content.setContent(bytes);
  }

  @Override
  @Transactional(value = "transactionManager", propagation = Propagation.SUPPORTS)
  public void prepareFileToView(HttpServletRequest request, HttpServletResponse response, String fileStorageKey)
  {
    Attachment attachment = findAttachment(fileStorageKey);

    // 本地文件不存在时，从数据库取出内容写入本地
    Path fileAbsolutePath = getUploadedFileAbsoluteStoredPath(request, attachment.getStoredFilePath(), false);
    if (!Files.exists(fileAbsolutePath))
    {
      AttachmentContent content = findAttachmentContent(attachment, true);
      try
      {
        ZFileUtils.writeBytes(content.getContent(), fileAbsolutePath);
      }
      catch (IOException exception)
      {
        String msg = "failed to write file content to : " + fileAbsolutePath;
        // A write failure is logged and also rethrown as IllegalStateException, so the view fails
        // instead of serving a missing file.
        logger.error(msg, exception);
        throw new IllegalStateException(msg, exception);
      }
    }
  }

  @Override
  public void deleteExternalStorage(Attachment<?> attachment)
  {
    if (attachment == null)
      throw new IllegalArgumentException("[attachment] can not be null");

    // A missing row is ignored. A null externalStorageRef still throws IllegalArgumentException
    // from findAttachmentContent.
    AttachmentContent content = findAttachmentContent(attachment, false);
    if (content != null)
      attachmentContentDao.remove(content);
  }

  @Override
  protected void assertCanCopyContent(HttpServletRequest request, Attachment<?> src, Attachment<?> target)
  {
    // The source must already have a content row and the target none, so copying never replaces
    // the target's existing content.
    if (ZStringUtils.isEmpty(src.getExternalStorageRef()))
      throw new IllegalArgumentException("[externalStorageRef] of src attachment must be specified");
    if (ZStringUtils.notEmpty(target.getExternalStorageRef()))
      throw new IllegalArgumentException("[externalStorageRef] of target attachment must NOT be specified");
  }

  @Override
  protected void doCopyExternalStorage(HttpServletRequest request, Attachment<?> src, Attachment<?> target)
  {
    if (ZStringUtils.isEmpty(src.getExternalStorageRef()))
      throw new IllegalStateException("[externalStorageRef] of the src attachment must be specified");

    {
      AttachmentContent srcContent = findAttachmentContent(src, true);
      // The target's content class is resolved from the target, so it may differ from the source's
      // class.
      Class<?> contentClass = typeResolver.resolveClass(target);
      AttachmentContent targetContent = (AttachmentContent) ZReflectionUtils.newInstance(contentClass);

      // if 到此处时，target 仍然未 save ，先持久化到缓存，以便获取 targetId
      readWriteDao.persistOrMerge(target);
      targetContent.setAttachmentId(target.getId());

      // Size, extension and bytes are copied from the source row, not taken from the target
      // attachment.
      targetContent.setFileSize(srcContent.getFileSize());
      targetContent.setFileExtension(srcContent.getFileExtension());
      targetContent.setContent(srcContent.getContent());
      attachmentContentDao.persist(targetContent);
      
      // finally and most import step. reset reference
      target.setExternalStorageRef(targetContent.getId());
    }
  }

  /**
   * 返回唯一的 {@link AttachmentContent}的type。
   * 
   * @see DbStorageAttachmentService#typeResolver
   */
  public static class GlobalAttachmentContentTypeResolver implements AttachmentContentTypeResolver
  {
    public static final String DEFAULT_GLOBAL_TYPE_NAME = "GlobalAttachmentContent";
    /**
     * 默认实现为：
     * <pre> 
     * String contentClsName = new StringBuilder().append(concreateAttCls.getPackage().getName()).append(".")
     *       .append(DEFAULT_GLOBAL_TYPE_NAME).toString();
     *   
     * </pre> concreateAttCls 为要处理的 attachment 引用类型，具体化后的 class
     */
    private Class<?> globalAttachmentContentType;

    /**
     * Setting the type in advance skips the package-based lookup altogether.
     */
    public void setGlobalAttachmentContentType(Class<?> globalAttachmentContentType)
    {
      this.globalAttachmentContentType = globalAttachmentContentType;
    }

    @Override
    public Class<?> resolveClass(Attachment attachment)
    {
      // The class is worked out on the first call and cached. Every later call returns it no
      // matter which package the attachment is in. For an attachment whose concrete class is in
      // package "a.b", the class loaded is "a.b.GlobalAttachmentContent".
      if (this.globalAttachmentContentType == null)
      {
        Class<?> concreateAttCls = WamUtils.findConcreteClass(attachment.getClass());
        String contentClsName = new StringBuilder().append(concreateAttCls.getPackage().getName()).append(".")
            .append(DEFAULT_GLOBAL_TYPE_NAME).toString();
        this.globalAttachmentContentType = ZReflectionUtils.resolveClassName(contentClsName,
            concreateAttCls.getClassLoader());
      }
      return this.globalAttachmentContentType;
    }
  }

  /**
   * Attachment --> type mapper of AttachmentContent
   * 
   * see {@link DbStorageAttachmentService#typeResolver}
   */
  public static interface AttachmentContentTypeResolver
  {
    /**
     * The returned class is used both to look up content rows and to create new ones, so it must
     * be an AttachmentContent type.
     */
    Class<?> resolveClass(Attachment attachment);
  }
}
