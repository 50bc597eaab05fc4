/*
 * Stores uploaded files for attachment entities that belong to a one-to-many field of an owner
 * entity, and keeps each entity's file fields in step with the files on disk. Each public
 * operation first resolves the owner class and field through resolveAttachmentInfo and checks the
 * RequiresPermissions on the field getter. It then loads or creates the attachment. saveAttachment
 * writes the file under a per-day folder below the web context directory, makes a thumbnail for
 * large images, and persists the entity. keepUploadedFileInLocal gates every local disk step, and
 * subclasses supply reading, viewing, copy checks and optional external-storage hooks.
 */
package bralabex.web.service.support;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

import bralabex.core.util.StringPatriciaTrieSet;
import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZDateUtils;
import bralabex.core.util.ZFileUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.UuidEntity;
import bralabex.data.domain.support.AbstractPropertyInfo;
import bralabex.data.domain.support.OneToManyInfo;
import bralabex.data.jpa.CommonDao;
import bralabex.sysmgt.domain.User;
import bralabex.sysmgt.util.ZSecurityUtils;
import bralabex.web.BadRequestException;
import bralabex.web.DataNotFoundException;
import bralabex.web.domain.Attachment;
import bralabex.web.domain.AttachmentExternalStorageAware;
import bralabex.web.service.AttachmentService;
import bralabex.web.service.ServiceException;
import bralabex.web.util.ZWebUtils;

/**
 * Every public method runs in a transaction of the transactionManager bean unless a method
 * overrides it, as postAttachmentRemove does.
 */
@Transactional("transactionManager")
@Service
public abstract class AbstractAttachmentService implements AttachmentService {
	
	/**
	 * Uses getClass, so log lines appear under the name of the concrete subclass.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * This path is relative, so it is resolved against the context directory, and it becomes the
	 * first segment of every stored path.
	 */
	public static final Path UPLOADED_FILES_FOLDER = Paths.get("uploadedFiles");
	
	/**
	 * Goes between the stem and the extension of a stored name, so abc.png gets the thumbnail
	 * abc-tn.png.
	 */
	protected static final String THUMBNAIL_SUFFIX = "-tn";
	
	/**
	 * Per-day folder pattern built with the platform separator: yyyy/MM/dd on Unix and yyyy\MM\dd
	 * on Windows. getUploadedFileRelativePath formats it with the current time.
	 */
	protected static String subFolderPathTemplate =
			String.format("yyyy%sMM%sdd", File.separator, File.separator);

	// image extensions that get a thumbnail; the set is mutable
	protected static final Set<String> imageFileExts = new StringPatriciaTrieSet();
	static {
		imageFileExts.add("jpg");
		imageFileExts.add("jpeg");
		imageFileExts.add("jpe");
		imageFileExts.add("bmp");
		imageFileExts.add("gif");
		imageFileExts.add("png");
		imageFileExts.add("tif");
	}

	// extensions that the servlet container runs rather than serves: an uploaded file with one is
	// stored without it
	protected static final Set<String> serverExecutableExts = new StringPatriciaTrieSet();
	static {
		serverExecutableExts.add("jsp");
		serverExecutableExts.add("jspx");
	}
	
	/**
	 * Injected by the field name readWriteDao. Every find, merge and persist in this class goes
	 * through it, and getDao returns it.
	 */
	@Resource
	protected CommonDao readWriteDao;
	
	public CommonDao getDao() {
		return readWriteDao;
	}
	
	/**
	 * A file must be strictly larger than this many bytes to get a thumbnail. The default is
	 * 102400, so a file of exactly 102400 bytes gets none.
	 */
	protected int minThumbnailSize = 100 * 1024; //100kb;
	
	public AbstractAttachmentService() {
		super();
	}
	
	public void setMinThumbnailSize(int minThumbnailSize) {
		// Zero or a negative value fails the assertion with IllegalArgumentException.
		Assert.isTrue(minThumbnailSize > 0);
		this.minThumbnailSize = minThumbnailSize;
	}
	
	/**
	 * the uploaded files will be kept in local file system
	 * 
	 * @return
	 */
	public boolean keepUploadedFileInLocal() {
		// When an override returns false, saveAttachment writes nothing to disk and makes no
		// thumbnail, and delete, replace and copy leave local files untouched.
		return true;
	}
	
	/**
	 * The annotation is read from the getter of the one-to-many field, not from this class. A
	 * missing annotation or an empty code list means no check. With Logical.AND every code must be
	 * among the user's authorized feature codes, while otherwise one match is enough. For example,
	 * codes a and b with the user holding only b passes under OR but throws UnauthorizedException
	 * under AND.
	 */
	protected void checkPermissions(OneToManyInfo info) {
		final RequiresPermissions permissions = info.getLeafGetter().getAnnotation(RequiresPermissions.class);
		if (permissions != null && !ZCollectionUtils.isEmpty(permissions.value())) {
			final Collection<String> fs = ZSecurityUtils.getAuthorizedFeatureCodes();
			if (permissions.logical() == Logical.AND) {
				for (final String code : permissions.value())
					if (!fs.contains(code))
						throw new UnauthorizedException();
			} else {
				for (final String code : permissions.value())
					if (fs.contains(code))
						return;
				throw new UnauthorizedException();
			}
		}
	}
	
	/**
	 * Owner class names are resolved with this loader, so an override changes where owner classes
	 * are looked up.
	 */
	protected ClassLoader getRelatedClassLoader() {
		return User.class.getClassLoader();
	}
	
	/**
	 * Only on Windows does anything change. With forPersist, backslashes become '/' for storage,
	 * and without it '/' becomes the platform separator. On other systems the path comes back
	 * unchanged.
	 */
	protected String normalizePath(String path, boolean forPersist) {
		if (File.separatorChar == '\\') {
			if (forPersist)
				return path.replace(File.separatorChar, '/');
			return path.replace('/', File.separatorChar);
		} else
			return path;
	}
	
	/**
	 * Permissions are checked before any database lookup. With an empty ownerId, root stays null,
	 * so the attachment is saved with no owner and onAttachmentUploaded writes its id back to the
	 * client. A non-empty ownerId that finds nothing throws DataNotFoundException before any file
	 * is written.
	 */
	@Override
	public void upload(final HttpServletRequest request, final HttpServletResponse response, 
			final MultipartFile file, final String ownerClassName, final String oneToManyField,
			final String ownerId) {
		if (logger.isDebugEnabled())
			logger.debug("start to upload {}.{}", ownerClassName, oneToManyField);
		Object[] info = resolveAttachmentInfo(ownerClassName, oneToManyField);
		final Class<?> ownerClass = (Class<?>) info[0];
		final OneToManyInfo attFieldInfo = (OneToManyInfo) info[1];
		final Class<?> attachmentClass = (Class<?>) info[2];
		
		checkPermissions(attFieldInfo);
		
		UuidEntity root = null;
		if (ZStringUtils.notEmpty(ownerId)) {
			root = readWriteDao.find(ownerClass, ownerId);
			if (root == null)
				throw new DataNotFoundException(ownerClass, ownerId);
		}
		
		// A fresh instance of the field's concrete target class is new, so saveAttachment sets its
		// owner and its category.
		final Attachment<UuidEntity> attachment = (Attachment<UuidEntity>) ZReflectionUtils.newInstance(attachmentClass);
		saveAttachment(request, file, attachment, root, attFieldInfo);
		
		onAttachmentUploaded(request, response, attachment);
		
		if (logger.isDebugEnabled())
			logger.debug("upload {}.{} successfully", ownerClassName, oneToManyField);
	}
	
	/**
	 * <ul>
	 * 	<li>0 : ownerClass</li>
	 * 	<li>1 : attFieldInfo</li>
	 * 	<li>2 : attachmentClass</li>
	 * </ul>
	 * 
	 * @param ownerClassName
	 * @param oneToManyField
	 * @return
	 */
	protected Object[] resolveAttachmentInfo(String ownerClassName, String oneToManyField) {
		// The attachment class comes from the field's concrete target entity, so callers only have
		// to name the owner class and the field.
		Class<?> ownerClass = ZReflectionUtils.resolveClassName(ownerClassName, getRelatedClassLoader());
		OneToManyInfo attFieldInfo = (OneToManyInfo) AbstractFieldPathInfo.getInfo(ownerClass, oneToManyField);
		Class<? extends UuidEntity> attachmentClass = attFieldInfo.getConcreteTargetEntityClass();
		return new Object[] { ownerClass, attFieldInfo, attachmentClass };
	}
	
	protected Path getUploadedFileRelativePath(Attachment<?> attachment) {
		// The attachment argument is unused here, so the folder depends only on the current time,
		// giving uploadedFiles followed by today's year, month and day.
		return UPLOADED_FILES_FOLDER.resolve(ZDateUtils.formatNow(subFolderPathTemplate));
	}
	
	/**
	 * 把相对路径解析为基于应用上下文目录的绝对路径
	 * 
	 * @param request
	 * @param relativeStorePath
	 * @param mkdirsIfNotExists
	 * @return
	 */
	protected Path getUploadedFileAbsoluteStoredPath(HttpServletRequest request,
			Object relativeStorePath, boolean mkdirsIfNotExists) {
		return doGetUploadedFileAbsoluteStoredPath(request, ZWebUtils.getAbsolutePathOfContextPath(request),
				relativeStorePath, mkdirsIfNotExists);
	}
	
	/**
	 * Accepts either a String or a Path, and any other type fails the cast to Path. With
	 * mkdirsIfNotExists only the parent directory is created, never the file itself.
	 */
	protected Path doGetUploadedFileAbsoluteStoredPath(HttpServletRequest request, Path rootStoreDirectory,
			Object relativeStorePath, boolean mkdirsIfNotExists) {
		Path absolutePath = null;
		if (relativeStorePath instanceof String) {
			absolutePath = rootStoreDirectory.resolve(relativeStorePath.toString());
		} else {
			absolutePath = rootStoreDirectory.resolve((Path) relativeStorePath);
		}
		
		if (mkdirsIfNotExists)
			ZFileUtils.mkdirsIfNotExists(absolutePath.getParent());
		return absolutePath;
	}
	
	/**
	 * The stored name is a fresh id that keeps the original extension, unless the lower-cased
	 * extension is server-executable. For example, photo.PNG becomes a new id plus .PNG, while
	 * page.jsp becomes a bare id.
	 */
	protected String getStoredFileName(String originalFilename) {
		final String ext = ZFileUtils.getExtension(originalFilename);
		if (serverExecutableExts.contains(ext.toLowerCase()))
			return ZStringUtils.createIdString();
		return new StringBuilder(ZStringUtils.createIdString()).append(".")
				.append(ext).toString();
	}
	
	protected void saveAttachment(final HttpServletRequest request, final MultipartFile file,
			Attachment<UuidEntity> attachment, final UuidEntity root, OneToManyInfo attFieldInfo) {
		// The file is written before the entity is persisted, so a failed write throws before any
		// entity row points at the new path. Owner and category are set only for new attachments,
		// so replacing the file of an existing one keeps them.
		final long fileSize = file.getSize();
		attachment.setUploadedFileName(file.getOriginalFilename());
		attachment.setFileSize(fileSize);
		
		final String storedFilename = getStoredFileName(file.getOriginalFilename());
		// 相对路径，如 uploadedFiles/yyyy/MM/dd/xxx.ext
		final Path uploadedFileRelativeStoredPath = getUploadedFileRelativePath(attachment).resolve(storedFilename);
		// Stays null when files are not kept locally. genThumbnailIfNeed is skipped under the same
		// condition, so it never receives null.
		Path uploadedFileAbsoluteStoredPath = null;
		if (keepUploadedFileInLocal()) {
			uploadedFileAbsoluteStoredPath = getUploadedFileAbsoluteStoredPath(request, uploadedFileRelativeStoredPath, false);
			writeUploadedFileToDisk(request, file, uploadedFileAbsoluteStoredPath);
		}
		
		if (attachment.isNew()) {
			if (root != null) {
				UuidEntity owner = attFieldInfo.getLeafOwner(root);
				if (owner != null)
					attachment.setOwner(owner);
			}
			attachment.setCategory(attFieldInfo.getLeafFieldName());
		}
		
		// 通过下面的转换后，在其他操作系统下也能正常读取该文件的信息了
		attachment.setStoredFilePath(ZFileUtils.toUrlFormat(uploadedFileRelativeStoredPath));
		// Cleared first so that a replaced file never keeps the old thumbnail. genThumbnailIfNeed
		// sets it again only when it succeeds.
		attachment.setThumbnailFilePath(null);
		
		if (keepUploadedFileInLocal())
			genThumbnailIfNeed(attachment, fileSize, uploadedFileAbsoluteStoredPath,
					uploadedFileRelativeStoredPath);
		persistOrMerge(attachment);
		
		if (logger.isDebugEnabled())
			logger.debug("saved attachment[class={}, category={}, file={}]",
					attachment.getClass().getSimpleName(),
					attFieldInfo == null ? null : attFieldInfo.getLeafFieldName(), storedFilename);
	}
	
	/**
	 * 将要上传的内容写到本地磁盘上。
	 * 
	 * @param request
	 * @param file
	 * @param uploadedFileAbsoluteStorePath
	 */
	protected void writeUploadedFileToDisk(final HttpServletRequest request, final MultipartFile file,
			Path uploadedFileAbsoluteStorePath) {
		try {
			// Reads the whole upload into memory, and any failure is rethrown as ServiceException
			// with the cause attached.
			ZFileUtils.writeBytes(file.getBytes(), uploadedFileAbsoluteStorePath);
		} catch (Exception exception) {
			throw new ServiceException("failed to write content to local disk", exception);
		}
	}
	
	/**
	 * 为较大的图片文件生成缩略图
	 * 
	 * @param attachment
	 * @param fileSize
	 * @param uploadedFileAbsolutePath
	 * @param uploadedFileRelativePath
	 */
	protected void genThumbnailIfNeed(Attachment<?> attachment, long fileSize,
			Path uploadedFileAbsolutePath, Path uploadedFileRelativePath) {
		// Three steps run in order: the size must exceed minThumbnailSize, the extension compared
		// in lower case must be an image one, and then the thumbnail is written. For example, a
		// 300 KB photo stored as id.JPG gets id-tn.jpg next to it, scaled to fit within 800 by
		// 600.
		if (fileSize <= minThumbnailSize)
			return;
		
		final Path filename = uploadedFileAbsolutePath.getFileName();
		String ext = ZFileUtils.getExtension(filename).toLowerCase();
		if (!imageFileExts.contains(ext))
			return;
		
		String thumbnailFilename = genThumbnailFileName(filename, ext);
		
		final Path[] thumbnailFilePaths = genThumbnailFilePaths(thumbnailFilename,
				uploadedFileAbsolutePath, uploadedFileRelativePath);
		
		try {
			Thumbnails.of(uploadedFileAbsolutePath.toFile()).size(800, 600)
					.toFile(thumbnailFilePaths[0].toFile());
			attachment.setThumbnailFilePath(ZFileUtils.toUrlFormat(thumbnailFilePaths[1]));
		} catch (Exception exception) {
			// A thumbnail failure is only logged, so the upload still succeeds with a null
			// thumbnail path.
			logger.error("failed to gen thumbnail for : " + filename, exception);
		}
	}
	
	/**
	 * 生成缩略图文件路径，子类可以重写本函数以改变默认路径及名称
	 * 
	 * @param thumbnailFilename
	 * @param uploadedFileAbsolutePath
	 * @param uploadedFileRelativePath
	 * @return
	 */
	protected Path[] genThumbnailFilePaths(String thumbnailFilename, Path uploadedFileAbsolutePath,
			Path uploadedFileRelativePath) {
		// Index 0 is the absolute path that gets written, and index 1 is the relative path stored
		// on the entity. Both sit in the same folder as the original file.
		return new Path[] { uploadedFileAbsolutePath.resolveSibling(thumbnailFilename),
				uploadedFileRelativePath.resolveSibling(thumbnailFilename) };
	}
	
	/**
	 * 返回的只是缩略图文件名
	 * 
	 * @param srcPath
	 * @return
	 */
	protected String genThumbnailFileName(Path srcPath) {
		// Used when copying, to build the thumbnail name from the new stored path so that the two
		// files share a stem.
		final Path filename = srcPath.getFileName();
		final String ext = ZFileUtils.getExtension(filename).toLowerCase();
		return genThumbnailFileName(filename, ext);
	}
	
	protected String genThumbnailFileName(Path filename, String ext) {
		return new StringBuilder(ZFileUtils.getNameWithoutExt(filename))
				.append(THUMBNAIL_SUFFIX).append(".").append(ext).toString();
	}
	
	protected void persistOrMerge(final Attachment<UuidEntity> attachment) {
		// saveAttachment stores the entity only through this method, so overriding it changes how
		// both uploads and replacements are saved.
		readWriteDao.persistOrMerge(attachment);
	}
	
	protected void onAttachmentUploaded(final HttpServletRequest request, final HttpServletResponse response,
			Attachment<?> attachment) {
		// The id is written only for attachments without an owner, and nothing is written here for
		// owned ones. When jsonFormat is true the body is a small JSON object with an id member;
		// otherwise it is the bare id.
		if (attachment.getOwner() == null) {
			try {
				if (ZStringUtils.isTrue(request.getParameter("jsonFormat"))) {
					response.getWriter().write(String.format("{ \"id\": \"%s\" }",
							attachment.getId()));
				} else
					response.getWriter().write(attachment.getId());
			} catch (IOException exception) {
				throw new IllegalStateException("failed to write the [id] of the attachment to response");
			}
		}
	}
	
	protected void assertSafePath(String path) {
		if (path != null && path.contains(".."))
			throw new BadRequestException("invalid path : " + path);
	}
	
	@Override
	public void download(final HttpServletRequest request, final HttpServletResponse response,
			final String fileStorageKey, final String readableFileName) throws Exception {
		// The whole content is loaded into a byte array before the response is written, so memory
		// use grows with the file size.
		final byte[] content = getFileContent(request, fileStorageKey);
		ZWebUtils.writeBufferToDownload(response, readableFileName, content);
	}
	
	/**
	 * 可能不是一个文件，而只是一个URL的一部分.
	 * 
	 * @param request
	 * @param fileStorageKey
	 * @return
	 */
	protected abstract byte[] getFileContent(HttpServletRequest request, String fileStorageKey) throws IOException;
	
	@Override
	public abstract void prepareFileToView(HttpServletRequest request, HttpServletResponse response, String fileStorageKey);
	
	protected boolean requireDeletingAttachmentFiles(Attachment<?> deletedAttachment) {
		// True when either path is set, so an attachment with neither a stored nor a thumbnail
		// path skips deletion.
		return ZStringUtils.notEmpty(deletedAttachment.getStoredFilePath()) ||
				ZStringUtils.notEmpty(deletedAttachment.getThumbnailFilePath());
	}
	
	/**
	 * SUPPORTS joins a surrounding transaction if one exists and otherwise runs without one. Only
	 * files are removed here, and the entity is not touched.
	 */
	@Override
	@Transactional(value = "transactionManager", propagation = Propagation.SUPPORTS)
	public void postAttachmentRemove(final Attachment<?> attachment) {
		if (keepUploadedFileInLocal() && requireDeletingAttachmentFiles(attachment)) {
			if (logger.isDebugEnabled())
				logger.debug("starts to delete files of attachment[{}, {}]",
						attachment.getClass().getSimpleName(), attachment.getId());
			HttpServletRequest request = ZWebUtils.getCurrentRequest(false);
			deleteAttachmentFile(request, attachment, attachment.getStoredFilePath());
			deleteAttachmentFile(request, attachment, attachment.getThumbnailFilePath());
		}
	}
	
	protected void deleteAttachmentFile(final HttpServletRequest request, final Attachment<?> attachment,
			String relativePath) {
		// Empty paths are ignored, and deleteIfExists does not fail on a missing file, so a null
		// thumbnail path or a repeated call has no effect.
		if (ZStringUtils.isEmpty(relativePath))
			return;
		
		Path absolutePath = getUploadedFileAbsoluteStoredPath(request, Paths.get(relativePath), false);
		ZFileUtils.deleteIfExists(absolutePath);
		if (logger.isDebugEnabled())
			logger.debug("deleted attachment file : " + absolutePath.getFileName().toString());
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void attachFile(HttpServletRequest request, @RequestParam MultipartFile file,
			String ownerClassName, String oneToManyField, String attachmentId) {
		Object[] info = resolveAttachmentInfo(ownerClassName, oneToManyField);
		checkPermissions((OneToManyInfo) info[1]);
		Class<? extends UuidEntity> attachmentClass = (Class<? extends UuidEntity>) info[2];
		
		final Attachment<UuidEntity> attachment =
				(Attachment<UuidEntity>) readWriteDao.find(attachmentClass, attachmentId);
		if (attachment == null)
			throw new DataNotFoundException();
		
		// The old paths are read before saveAttachment overwrites them. The old files are deleted
		// only after the new file is saved, so a failed save leaves the previous file in place.
		final String prevFilePath = attachment.getStoredFilePath();
		final String prevTnFilePath = attachment.getThumbnailFilePath();
		
		saveAttachment(request, file, attachment, null, null);
		
		// The old thumbnail is removed only together with an old stored file. When there was no
		// stored file, nothing is deleted.
		if (keepUploadedFileInLocal() && ZStringUtils.notEmpty(prevFilePath)) {
			deleteAttachmentFile(request, attachment, prevFilePath);
			deleteAttachmentFile(request, attachment, prevTnFilePath);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void deleteAttachmentContent(HttpServletRequest request, String ownerClassName,
			String oneToManyField, String attachmentId) {
		Object[] info = resolveAttachmentInfo(ownerClassName, oneToManyField);
		checkPermissions((OneToManyInfo) info[1]);
		Class<? extends UuidEntity> attachmentClass = (Class<? extends UuidEntity>) info[2];
		
		final Attachment<UuidEntity> attachment =
				(Attachment<UuidEntity>) readWriteDao.find(attachmentClass, attachmentId);
		if (attachment == null) {
			throw new DataNotFoundException(attachmentClass, attachmentId);
		}
		// Only attachments flagged as uploaded can be emptied. A null or false flag is rejected
		// with BadRequestException.
		if (!Boolean.TRUE.equals(attachment.getFileUploaded())) {
			throw new BadRequestException();
		}
		
		// Both paths are captured here, before the fields are cleared below.
		String storedFilePath = attachment.getStoredFilePath();
		String thumbnailFilePath = attachment.getThumbnailFilePath();
		
		// External copies go first through deleteExternalStorage, which does nothing in this
		// class, and local files go next. The fields are nulled and merged only afterwards, so if
		// a delete throws, the entity still holds its paths.
		if (attachment instanceof AttachmentExternalStorageAware) {
			deleteExternalStorage(attachment);
		}
		
		if (keepUploadedFileInLocal()) {
			deleteAttachmentFile(request, attachment, storedFilePath);
			deleteAttachmentFile(request, attachment, thumbnailFilePath);
		}
		
		attachment.setFileSize(null);
		attachment.setStoredFilePath(null);
		attachment.setThumbnailFilePath(null);
		attachment.setUploadedFileName(null);
		attachment.setExternalStorageRef(null);
		readWriteDao.merge(attachment);
	}
	
	protected void deleteExternalStorage(Attachment<?> attachment) {
		// 子类可重写以删除外部存储仓库里的文件
	}
	
	@Override
	public void copyAttachmentContent(HttpServletRequest request, Attachment<?> src, Attachment<?> target) {
		// target is never persisted here, so the caller must save it. Size and uploaded name come
		// from src, and then external storage and local files are copied, each under a new name.
		Assert.notNull(request);
		Assert.notNull(src);
		Assert.notNull(target);
		assertCanCopyContent(request, src, target);
		
		target.setFileSize(src.getFileSize());
		target.setUploadedFileName(src.getUploadedFileName());
		doCopyExternalStorage(request, src, target);
		if (keepUploadedFileInLocal()) {
			doCopyLocalFiles(request, src, target);
		}
	}
	
	protected abstract void assertCanCopyContent(HttpServletRequest request, Attachment<?> src, Attachment<?> target);
	
	protected void doCopyExternalStorage(HttpServletRequest request, Attachment<?> src, Attachment<?> target) {}
	
	protected void doCopyLocalFiles(HttpServletRequest request, Attachment<?> src, Attachment<?> target) {
		// A source with no stored file copies nothing, and its thumbnail is skipped as well. The
		// thumbnail name is built from the target's new stored name, so a new stored name id.png
		// gives id-tn.png.
		if (ZStringUtils.isEmpty(src.getStoredFilePath()))
			return;

		// 1、复制文件
		// 2、重命名storedFilePath字段
		
		Path targetRelativePath = doCopyLocalFile(request, src.getStoredFilePath(), null, target);
		target.setStoredFilePath(normalizePath(targetRelativePath.toString(), true));
		
		if (ZStringUtils.notEmpty(src.getThumbnailFilePath())) {
			String targetThumbnail = genThumbnailFileName(targetRelativePath);
			targetRelativePath = doCopyLocalFile(request, src.getThumbnailFilePath(), targetThumbnail, target);
			target.setThumbnailFilePath(normalizePath(targetRelativePath.toString(), true));
		}
	}
	
	protected Path doCopyLocalFile(HttpServletRequest request, String srcStoredPath,
			String targetFileName, Attachment<?> target) {
		// When targetFileName is null, a new id name is made with the extension of the source
		// path. The copy goes into the per-day folder for the time of copying, not the source's
		// folder. If the source file is missing, no copy happens, but the new relative path is
		// still returned.
		Path srcAbsolutePath = getUploadedFileAbsoluteStoredPath(request, Paths.get(srcStoredPath), false);
		if (targetFileName == null)
			targetFileName = getStoredFileName(srcStoredPath);
		Path targetRelativePath = getUploadedFileRelativePath(target).resolve(targetFileName);
		try {
			if (Files.exists(srcAbsolutePath)) {
				Path targetAbsolutePath = getUploadedFileAbsoluteStoredPath(request, targetRelativePath, true);
				Files.copy(srcAbsolutePath, targetAbsolutePath, StandardCopyOption.REPLACE_EXISTING);
			}
			return targetRelativePath;
		} catch (IOException exception) {
			throw new UnsupportedOperationException(String.format("failed to copy[%s] to [%s]",
					srcAbsolutePath, targetRelativePath), exception);
		}
	}
	
}
