/*
 * Stores, replaces, copies, serves and deletes files attached to entities through a one-to-many
 * property, and leaves reading stored content and checking copies to subclasses. Each entry point
 * resolves the owner class, the property metadata and the attachment class from names. It checks
 * the permission annotation on the property getter, then loads or creates the attachment row.
 * Uploaded bytes go under a year/month/day folder below the web context's absolute path, named by
 * a fresh id string, with an optional thumbnail beside them, and only relative paths are
 * persisted. The keepUploadedFileInLocal switch gates every local write, delete and copy, while
 * empty hooks leave room for external storage.
 */
package bralabex.web.attachment.support;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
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
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.convert.ConversionService;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

import bralabex.web.domain.Attachment;
import bralabex.core.util.StringPatriciaTrieSet;
import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZDateUtils;
import bralabex.core.util.ZFileUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.web.DataNotFoundException;
import bralabex.data.domain.UuidEntity;
import bralabex.data.domain.support.AbstractPropertyInfo;
import bralabex.data.domain.support.OneToManyInfo;
import bralabex.data.jackson.JacksonUtils;
import bralabex.data.jpa.CommonDao;
import bralabex.sysmgt.domain.User;
import bralabex.sysmgt.util.ZSecurityUtils;
import bralabex.web.BadRequestException;
import bralabex.web.attachment.AttachmentService;
import bralabex.web.util.ZWebUtils;

/**
 * Implement basic logic of the {@link AttachmentService}, detail
 * implementations may override the follow methods to meet their own
 * requirements:
 * <nl>
 * <li>{@link #getUploadedFileRelativePath(Attachment)}</li>
 * <li>{@link #writeUploadedFileToDisk(HttpServletRequest, MultipartFile, Path)}
 * </nl>
 * 
 * @see #writeUploadedFileToDisk(HttpServletRequest, MultipartFile, Path)
 * 
 */
@Transactional("transactionManager")
@Service
public abstract class AbstractAttachmentService implements
		AttachmentService, InitializingBean {

	/**
	 * Built from getClass(), so log lines carry the concrete subclass name rather than this
	 * abstract class.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Use the folder "uploadedFiles" as the root storage directory by default
	 */
	public static final Path UPLOADED_FILES_FOLDER = Paths
			.get("uploadedFiles");

	/**
	 * When generating thumbnail file name, append the string with the small
	 * image file
	 */
	protected static final String THUMBNAIL_SUFFIX = "-tn";

	/**
	 * Gives three folder levels joined by the platform separator, so the date-derived subfolder is
	 * built in one formatting call.
	 */
	protected static String subFolderPathTemplate = String.format(
			"yyyy%sMM%sdd", File.separator, File.separator);

	/**
	 * Entries are lowercase and lookups lowercase the extension first, so "PNG" and "png" both
	 * qualify for a thumbnail.
	 */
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

	/**
	 * Extensions that the servlet container runs rather than serves: an uploaded file with one is
	 * stored without it.
	 */
	protected static final Set<String> serverExecutableExts = new StringPatriciaTrieSet();

	static {
		// Checked against the lowercased extension in getStoredFileName, so "page.JSP" is stored
		// as a bare id string with no extension.
		serverExecutableExts.add("jsp");
		serverExecutableExts.add("jspx");
	}

	/**
	 * Properties that the service itself sets: the properties in a request's JSON may not name
	 * them, and such entries are skipped, as the binder skips "id".
	 */
	protected static final Set<String> managedProperties = new StringPatriciaTrieSet();

	static {
		// Only the first segment of a property path is compared, so nested paths such as
		// "owner.id" are filtered as well.
		managedProperties.add("id");
		managedProperties.add("owner");
		managedProperties.add("category");
		managedProperties.add("uploadedFileName");
		managedProperties.add("fileSize");
		managedProperties.add("uploadedTime");
		managedProperties.add("storedFilePath");
		managedProperties.add("thumbnailFilePath");
		managedProperties.add("externalStorageRef");
	}

	/**
	 * Used for every lookup, persist and merge in this class, and exposed through getDao.
	 */
	@Resource
	protected CommonDao readWriteDao;

	@Resource
	protected ConversionService conversionService;

	/**
	 * Minimum file size to gen thumbnail: 100k
	 */
	protected int minThumbnailSize = 102400;

	@Override
	public CommonDao getDao() {
		return readWriteDao;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
	}

	public void setMinThumbnailSize(int minThumbnailSize) {
		// Zero or a negative size is refused with an IllegalArgumentException, which keeps the
		// strict size comparison in genThumbnailIfNeed meaningful.
		Assert.isTrue(minThumbnailSize > 0,
				"minThumbnailSize must be greater than 0");
		this.minThumbnailSize = minThumbnailSize;
	}

	/**
	 * Default to <code>true</code>
	 */
	public boolean keepUploadedFileInLocal() {
		// When a subclass returns false, writing, thumbnail generation, local deletion and local
		// copying are all skipped, yet the relative stored path is still recorded on the
		// attachment.
		return true;
	}

	/**
	 * Reads the annotation from the getter of the leaf one-to-many property; with no annotation or
	 * an empty value list, every caller is allowed. Example: value {"a","b"} with AND and a user
	 * holding only "a" fails on "b"; with OR the same user passes on "a".
	 */
	protected void checkPermissions(OneToManyInfo info) {
		RequiresPermissions requiresPermissions = info.getLeafGetter()
				.getAnnotation(RequiresPermissions.class);
		if (requiresPermissions == null
				|| ZCollectionUtils.isEmpty(requiresPermissions.value())) {
			return;
		}
		Collection<String> authorizedFeatureCodes = ZSecurityUtils
				.getAuthorizedFeatureCodes();
		if (requiresPermissions.logical() == Logical.AND) {
			for (String permission : requiresPermissions.value()) {
				if (!authorizedFeatureCodes.contains(permission)) {
					throw new UnauthorizedException();
				}
			}
			return;
		}
		// logical = OR
		for (String permission : requiresPermissions.value()) {
			if (authorizedFeatureCodes.contains(permission)) {
				return;
			}
		}
		throw new UnauthorizedException();
	}

	/**
	 * Owner class names from requests are resolved through this loader; a subclass can override it
	 * when entities live in another loader.
	 */
	protected ClassLoader getRelatedClassLoader() {
		return User.class.getClassLoader();
	}

	/**
	 * @param path
	 * @param forPersist
	 *            <code>true</code> if the normalization will apply to the value
	 *            to be persisted to the database;<code>false</code> if the
	 *            normalization will be on the read value which is returned
	 *            directly to the client.
	 * @return
	 */
	protected String normalizePath(String path, boolean forPersist) {
		// Only on a backslash-separator platform is anything replaced: "x\y\z.jpg" becomes
		// "x/y/z.jpg" for persisting, and the reverse conversion is used for reading; elsewhere
		// the path passes through unchanged.
		if (File.separatorChar == '\\') {
			if (forPersist) {
				return path.replace(File.separatorChar, '/');
			}
			return path.replace('/', File.separatorChar);
		}
		return path;
	}

	/**
	 * With an empty ownerId the attachment gets no owner, and onAttachmentUploaded then writes its
	 * id to the response. A non-empty ownerId that matches no row fails before anything is written
	 * to disk.
	 */
	@Override
	public void upload(HttpServletRequest request,
			HttpServletResponse response, MultipartFile file,
			String ownerClassName, String oneToManyProperty, String ownerId,
			String propertiesInJson) {
		if (logger.isDebugEnabled()) {
			logger.debug("start to upload {}.{}", ownerClassName,
					oneToManyProperty);
		}
		Object[] info = resolveAttachmentInfo(ownerClassName, oneToManyProperty);
		@SuppressWarnings("unchecked")
		Class<UuidEntity> ownerClass = (Class<UuidEntity>) info[0];
		OneToManyInfo attPropertyInfo = (OneToManyInfo) info[1];
		@SuppressWarnings("unchecked")
		Class<Attachment<UuidEntity>> attachmentClass = (Class<Attachment<UuidEntity>>) info[2];

		// The permission check runs before any database lookup or disk write, so a refused caller
		// leaves no trace.
		checkPermissions(attPropertyInfo);

		UuidEntity root = null;
		if (ZStringUtils.notEmpty(ownerId)) {
			root = readWriteDao.find(ownerClass, ownerId);
			if (root == null) {
				throw new DataNotFoundException(ownerClass, ownerId);
			}
		}
		Attachment<UuidEntity> attachment = ZReflectionUtils
				.newInstance(attachmentClass);
		// Client-supplied properties are applied before saveAttachment, so the service-set fields
		// written afterwards override anything the JSON carried.
		writeProperties(attachment, propertiesInJson);
		// save to db & disk
		saveAttachment(request, file, attachment, root, attPropertyInfo);
		onAttachmentUploaded(request, response, attachment);
		if (logger.isDebugEnabled()) {
			logger.debug("upload {}.{} successfully", ownerClassName,
					oneToManyProperty);
		}
	}

	/**
	 * Returns the positional array [owner class, property metadata, attachment class]; every
	 * caller casts by index, so this order must not change.
	 */
	protected Object[] resolveAttachmentInfo(String ownerClassName,
			String oneToManyProperty) {
		Class<?> ownerClass = ZReflectionUtils.resolveClassName(ownerClassName,
				getRelatedClassLoader());
		OneToManyInfo attPropertyInfo = (OneToManyInfo) AbstractPropertyInfo
				.getInfo(ownerClass, oneToManyProperty);
		Class<?> attachmentClass = attPropertyInfo
				.getConcreteTargetEntityClass();
		return new Object[] { ownerClass, attPropertyInfo, attachmentClass };
	}

	/**
	 * Gets the relative path for storing the uploaded file.
	 * <p>
	 * {@link #UPLOADED_FILES_FOLDER}/{@link #subFolderPathTemplate}<br>
	 * 
	 * @param attachment
	 * @return
	 */
	protected Path getUploadedFileRelativePath(Attachment<?> attachment) {
		// The file name is appended later by the caller; the attachment argument is unused here
		// but lets subclasses choose a folder per attachment.
		return UPLOADED_FILES_FOLDER.resolve(ZDateUtils
				.formatNow(subFolderPathTemplate));
	}

	/**
	 * <p>
	 * ContextPath/UPLOADED_FILES_FOLDER/subFolderPathTemplate/FILENAME.ext<br>
	 * E.G.<br>
	 * "d:/public/uploadedFiles/2013/05/10/33y5j85byfy4sdf.jpg".
	 * 
	 * @param request
	 * @param relativePath
	 * @param mkdirsIfNotExists
	 * @return
	 */
	protected Path getUploadedFileAbsoluteStoredPath(
			HttpServletRequest request, Object relativePath,
			boolean mkdirsIfNotExists) {
		// The root is the absolute filesystem path of the web context, so stored files sit below
		// the deployed application.
		return doGetUploadedFileAbsoluteStoredPath(request,
				ZWebUtils.getAbsolutePathOfContextPath(request), relativePath,
				mkdirsIfNotExists);
	}

	protected Path doGetUploadedFileAbsoluteStoredPath(
			HttpServletRequest request, Path rootStoreDirectory,
			Object relativePath, boolean mkdirsIfNotExists) {
		Path absolutePath = null;
		// Accepts either a String or a Path; any other non-null type fails the Path cast with a
		// ClassCastException.
		if (relativePath instanceof String) {
			absolutePath = rootStoreDirectory.resolve(relativePath.toString());
		} else {
			absolutePath = rootStoreDirectory.resolve((Path) relativePath);
		}
		if (mkdirsIfNotExists) {
			// Only the parent directory is created, since the last segment is the file name
			// itself.
			ZFileUtils.mkdirsIfNotExists(absolutePath.getParent());
		}
		return absolutePath;
	}

	/**
	 * @param originalFilename
	 * @return "IdString.ext", e.g. "34y45345y345y.gif", or "IdString" for a
	 *         server-executable ext
	 */
	protected String getStoredFileName(String originalFilename) {
		// The extension is kept as given, not lowercased: "photo.PNG" becomes "<id>.PNG", while
		// any case of "jsp" or "jspx" drops the extension entirely.
		String ext = ZFileUtils.getExtension(originalFilename);
		if (serverExecutableExts.contains(ext.toLowerCase())) {
			return ZStringUtils.createIdString();
		}
		return new StringBuilder(ZStringUtils.createIdString()).append(".")
				.append(ext).toString();
	}

	/**
	 * Replaces each "," in the original file name with its URL-encoded form.
	 * 
	 * @param originalFilename
	 * @return
	 */
	protected String normalizeOriginalFilename(String originalFilename) {
		String comma = ",";
		// Every comma is replaced, so "a,b.txt" keeps no raw comma; names without commas are
		// returned unchanged.
		if (originalFilename.contains(comma)) {
			return originalFilename.replace(comma,
					ZStringUtils.urlEncode(comma));
		}
		return originalFilename;
	}

	/**
	 * Order matters: metadata is filled in, the file is written, owner and category are set, paths
	 * are recorded, and the thumbnail is tried before the single persistOrMerge call, so the row
	 * is saved with all fields at once.
	 */
	protected void saveAttachment(HttpServletRequest request,
			MultipartFile file, Attachment<UuidEntity> attachment,
			UuidEntity root, OneToManyInfo attPropertyInfo) {
		long fileSize = file.getSize();
		attachment.setUploadedTime(new Date());
		attachment.setUploadedFileName(normalizeOriginalFilename(file
				.getOriginalFilename()));
		attachment.setFileSize(fileSize);

		// The stored name comes from a fresh id and never from the client's name, so two uploads
		// of the same file never collide on disk.
		String storedFilename = getStoredFileName(file.getOriginalFilename());
		Path uploadedFileRelativeStoredPath = getUploadedFileRelativePath(
				attachment).resolve(storedFilename);
		Path uploadedFileAbsoluteStoredPath = null;
		if (keepUploadedFileInLocal()) {
			uploadedFileAbsoluteStoredPath = getUploadedFileAbsoluteStoredPath(
					request, uploadedFileRelativeStoredPath, false);
			writeUploadedFileToDisk(request, file,
					uploadedFileAbsoluteStoredPath);
		}

		// Owner and category are set only for new attachments, so re-attaching a file to an
		// existing row keeps its original owner and category.
		if (attachment.isNew()) {
			if (root != null) {
				// The owner is navigated from the root along the property path, so it can be a
				// nested entity rather than the root itself.
				UuidEntity owner = (UuidEntity) attPropertyInfo
						.getLeafOwner(root);
				if (owner != null) {
					attachment.setOwner(owner);
				}
			}
			attachment.setCategory(attPropertyInfo.getLeafPropertyName());
		}
		// the relative path is stored
		attachment.setStoredFilePath(ZFileUtils
				.toUrlFormat(uploadedFileRelativeStoredPath));
		// Cleared first so a replaced file never keeps the previous file's thumbnail;
		// genThumbnailIfNeed sets it again only on success.
		attachment.setThumbnailFilePath(null);
		// The absolute path is non-null only when the same switch was true above, so the thumbnail
		// step never sees a null path.
		if (keepUploadedFileInLocal()) {
			genThumbnailIfNeed(attachment, fileSize,
					uploadedFileAbsoluteStoredPath,
					uploadedFileRelativeStoredPath);
		}
		// save into db
		persistOrMerge(attachment);
		if (logger.isDebugEnabled()) {
			logger.debug("saved attachment[class={}, category={}, file={}]",
					attachment.getClass().getSimpleName(),
					attPropertyInfo.getLeafPropertyName(), storedFilename);
		}
	}

	/**
	 * If {@link #keepUploadedFileInLocal()} returns <code>true</code>, it means
	 * the attached file is written locally, to meet more complex scenes, this
	 * method provides a nice extension point.
	 * 
	 * @param request
	 * @param file
	 * @param uploadedFileAbsoluteStorePath
	 * @see #keepUploadedFileInLocal()
	 * @see #getUploadedFileAbsoluteStoredPath(HttpServletRequest, Object,
	 *      boolean)
	 */
	protected void writeUploadedFileToDisk(HttpServletRequest request,
			MultipartFile file, Path uploadedFileAbsoluteStorePath) {
		// Any failure, including reading the upload's bytes, becomes an IllegalStateException,
		// which under the class-level transaction prevents the row from being saved.
		try {
			ZFileUtils.writeBytes(file.getBytes(),
					uploadedFileAbsoluteStorePath);
		} catch (Exception e) {
			throw new IllegalStateException(
					"failed to write content to local disk", e);
		}
	}

	/**
	 * Generates an 800x600 thumbnail next to the uploaded image if the file
	 * is larger than {@link #minThumbnailSize}.
	 * 
	 * @param attachment
	 * @param fileSize
	 * @param uploadedFileAbsolutePath
	 * @param uploadedFileRelativePath
	 * @see #genThumbnailFilePaths(String, Path, Path)
	 */
	protected void genThumbnailIfNeed(Attachment<?> attachment, long fileSize,
			Path uploadedFileAbsolutePath, Path uploadedFileRelativePath) {
		// Strictly greater than the threshold: with the default 102400, a file of exactly 102400
		// bytes gets no thumbnail and one of 102401 does.
		if (fileSize <= minThumbnailSize) {
			return;
		}
		Path filename = uploadedFileAbsolutePath.getFileName();
		// The extension comes from the stored name, lowercased, so "<id>.PNG" is checked as "png".
		String ext = ZFileUtils.getExtension(filename).toLowerCase();
		if (!imageFileExts.contains(ext)) {
			return;
		}
		String thumbnailFilename = genThumbnailFileName(filename, ext);
		Path[] thumbnailFilePaths = genThumbnailFilePaths(thumbnailFilename,
				uploadedFileAbsolutePath, uploadedFileRelativePath);
		try {// gen thumbnail
			// Thumbnail failures are logged and swallowed, so an upload still succeeds and the
			// thumbnail path simply stays null.
			Thumbnails.of(uploadedFileAbsolutePath.toFile()).size(800, 600)
					.toFile(thumbnailFilePaths[0].toFile());
			attachment.setThumbnailFilePath(ZFileUtils
					.toUrlFormat(thumbnailFilePaths[1]));
		} catch (Exception e) {
			logger.error(
					new StringBuilder("failed to gen thumbnail for : ").append(
							filename).toString(), e);
		}
	}

	/**
	 * @param thumbnailFilename
	 * @param uploadedFileAbsolutePath
	 * @param uploadedFileRelativePath
	 * @return an array includes [absolutePath, relativePath]
	 */
	protected Path[] genThumbnailFilePaths(String thumbnailFilename,
			Path uploadedFileAbsolutePath, Path uploadedFileRelativePath) {
		// Both paths replace only the last segment, so the thumbnail lands in the same folder as
		// the original, on disk and in the stored relative path alike.
		return new Path[] {
				uploadedFileAbsolutePath.resolveSibling(thumbnailFilename),
				uploadedFileRelativePath.resolveSibling(thumbnailFilename) };
	}

	/**
	 * Used when copying, so the copied thumbnail is named after the new stored file rather than
	 * the source thumbnail.
	 */
	protected String genThumbnailFileName(Path srcPath) {
		Path filename = srcPath.getFileName();
		String ext = ZFileUtils.getExtension(filename).toLowerCase();
		return genThumbnailFileName(filename, ext);
	}

	protected String genThumbnailFileName(Path filename, String ext) {
		// Example: "abc.JPG" with ext "jpg" becomes "abc-tn.jpg"; the extension case follows the
		// argument, not the source name.
		return new StringBuilder(ZFileUtils.getNameWithoutExt(filename))
				.append(THUMBNAIL_SUFFIX).append(".").append(ext).toString();
	}

	/**
	 * A single overridable point for saving, so subclasses can add work around the database write.
	 */
	protected void persistOrMerge(Attachment<UuidEntity> attachment) {
		readWriteDao.persistOrMerge(attachment);
	}

	/**
	 * If the uploaded attachment has no owner, writes its id into the
	 * response.
	 * 
	 * @param request
	 * @param response
	 * @param attachment
	 */
	protected void onAttachmentUploaded(HttpServletRequest request,
			HttpServletResponse response, Attachment<?> attachment) {
		// Runs after saveAttachment has called persistOrMerge, so the id written out is that of
		// the saved row; owned attachments write nothing.
		if (attachment.getOwner() != null) {
			return;
		}
		// if the owner of the created attachemt is null, just write
		// the attachment[id] into response.
		try {
			// With jsonFormat set, the body is {"id":"..."}; otherwise it is the bare id text.
			if (ZStringUtils.isTrue(request.getParameter("jsonFormat"))) {
				response.getWriter().write(
						String.format("{ \"id\": \"%s\" }",
								attachment.getId()));
			} else {
				response.getWriter().write(attachment.getId());
			}
		} catch (IOException e) {
			throw new IllegalStateException(
					"failed to write the [id] of the attachment to response");
		}
	}

	/**
	 * Null or empty JSON leaves the attachment untouched; malformed JSON becomes a
	 * BadRequestException that echoes the input.
	 */
	protected void writeProperties(Attachment<?> attachment,
			String propertiesInJson) {
		if (ZStringUtils.isEmpty(propertiesInJson)) {
			return;
		}
		Map<String, Object> propMap = null;
		try {
			propMap = JacksonUtils.toMap(propertiesInJson);
		} catch (Exception e) {
			throw new BadRequestException(
					new StringBuilder(
							"request parameter[propertiesInJson] is expected to be in json format, but the given is: ")
							.append(propertiesInJson).toString());
		}
		if (!propMap.isEmpty()) {
			// The conversion service lets JSON strings and numbers be converted to the target
			// property types, such as dates or enums.
			BeanWrapperImpl wrapper = new BeanWrapperImpl(attachment);
			wrapper.setConversionService(conversionService);
			for (Map.Entry<String, Object> entry : propMap.entrySet()) {
				// The key is split on "." or "[", so "owner.id" and "tags[0]" are checked as
				// "owner" and "tags"; only entries whose first segment is not service-managed are
				// bound.
				if (!managedProperties.contains(entry.getKey().split("[.\\[]")[0])) {
					wrapper.setPropertyValue(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	protected void assertSafePath(String path) {
		// safe path validation
		if (path != null) {
			path = path.toLowerCase();
			if (path.contains("..") || path.contains("web-inf")) {
				throw new BadRequestException(new StringBuilder(
						"Unauthorized path : ").append(path).toString());
			}
		}
	}

	/**
	 * The whole file is read into memory by getFileContent before any byte is sent, under the
	 * given readable name.
	 */
	@Override
	public void download(HttpServletRequest request,
			HttpServletResponse response, String fileStorageKey,
			String readableFileName) throws Exception {
		byte[] content = getFileContent(request, fileStorageKey);
		ZWebUtils.writeBufferToDownload(response, readableFileName, content);
	}

	/**
	 * @param request
	 * @param fileStorageKey
	 * @return content of the file
	 * @throws IOException
	 */
	protected abstract byte[] getFileContent(HttpServletRequest request,
			String fileStorageKey) throws IOException;

	/**
	 * Load the file to be viewed by the client.
	 * 
	 * @param request
	 * @param response
	 * @param fileStorageKey
	 * @see #viewFileInResponse(HttpServletRequest, HttpServletResponse,
	 *      String)
	 */
	@Override
	public abstract void prepareFileToView(HttpServletRequest request,
			HttpServletResponse response, String fileStorageKey);

	/**
	 * @param fileStorageKey
	 * @return ext of the file which cannot be starts with "."
	 */
	protected abstract String getFileExtension(String fileStorageKey);

	/**
	 * The content type is derived only from the extension: "pdf" gives "application/pdf", and
	 * anything else, such as "png", gives "image/png".
	 */
	@Override
	public void viewFileInResponse(HttpServletRequest request,
			HttpServletResponse response, String fileStorageKey) {
		// set content type, before the content commits the response
		String ext = getFileExtension(fileStorageKey);
		if ("pdf".equalsIgnoreCase(ext)) {
			response.setContentType("application/pdf");
		} else {
			response.setContentType(new StringBuilder("image/").append(ext)
					.toString());
		}
		try {
			// Errors while reading or writing are wrapped with the storage key in the message,
			// keeping the original as the cause.
			byte[] content = getFileContent(request, fileStorageKey);
			ZWebUtils.writeBufferToResponse(response, content);
		} catch (Exception e) {
			throw new IllegalStateException(
					new StringBuilder("failed to write file content with key : ")
							.append(fileStorageKey).toString(), e);
		}
	}

	/**
	 * Files need not be deleted if the attachment has neither a stored path
	 * nor a thumbnail path.
	 * 
	 * @param deletedAttachment
	 * @return whether or not the attachment files (all versions) of
	 *         <code>deletedAttachment</code> need to be deleted physically
	 */
	protected boolean requireDeletingAttachmentFiles(
			Attachment<?> deletedAttachment) {
		// Returns false only when both paths are empty; a thumbnail path alone is enough to
		// require deletion.
		if (!ZStringUtils.notEmpty(deletedAttachment.getStoredFilePath())
				&& !ZStringUtils.notEmpty(deletedAttachment
						.getThumbnailFilePath())) {
			return false;
		}
		return true;
	}

	@Override
	@Transactional(value = "transactionManager", propagation = Propagation.SUPPORTS)
	public void preRemoveAttachment(Attachment<?> attachment) {

	}

	/**
	 * SUPPORTS joins a caller's transaction if there is one and otherwise runs without one, as is
	 * fitting for filesystem work.
	 */
	@Override
	@Transactional(value = "transactionManager", propagation = Propagation.SUPPORTS)
	public void postRemoveAttachment(Attachment<?> attachment) {
		if (!keepUploadedFileInLocal()) {
			return;
		}
		if (!requireDeletingAttachmentFiles(attachment)) {
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("starts to delete files of attachment[{}, {}]",
					attachment.getClass().getSimpleName(), attachment.getId());
		}
		// The request is fetched here because removal callbacks receive none, and it is needed to
		// locate the context path on disk.
		HttpServletRequest request = ZWebUtils.getCurrentRequest(false);
		deleteAttachmentFile(request, attachment,
				attachment.getStoredFilePath());
		deleteAttachmentFile(request, attachment,
				attachment.getThumbnailFilePath());
	}

	/**
	 * Delete a locally stored attachment file or thumbnail.
	 * 
	 * @param request
	 * @param attachment
	 * @param relativePath
	 */
	protected void deleteAttachmentFile(HttpServletRequest request,
			Attachment<?> attachment, String relativePath) {
		// Empty paths are ignored, so callers can pass a possibly absent thumbnail path without
		// checking it first.
		if (ZStringUtils.isEmpty(relativePath)) {
			return;
		}
		Path absolutePath = getUploadedFileAbsoluteStoredPath(request,
				Paths.get(relativePath), false);
		ZFileUtils.deleteIfExists(absolutePath);
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("deleted attachment file : ")
					.append(absolutePath.getFileName().toString()).toString());
		}
	}

	/**
	 * Replaces the file of an existing attachment by loading it by id and re-running
	 * saveAttachment with no root, so owner and category stay as they were.
	 */
	@Override
	public void attachFile(HttpServletRequest request,
			@RequestParam MultipartFile file, String ownerClassName,
			String oneToManyProperty, String attachmentId) {
		Object[] info = resolveAttachmentInfo(ownerClassName, oneToManyProperty);
		OneToManyInfo attPropertyInfo = (OneToManyInfo) info[1];
		checkPermissions(attPropertyInfo);
		@SuppressWarnings("unchecked")
		Class<Attachment<UuidEntity>> clazz = (Class<Attachment<UuidEntity>>) info[2];
		Attachment<UuidEntity> attachment = readWriteDao.find(clazz,
				attachmentId);
		if (attachment == null) {
			throw new DataNotFoundException();
		}
		// The previous paths are captured before saveAttachment overwrites them on the entity.
		String prevFilePath = attachment.getStoredFilePath();
		String prevTnFilePath = attachment.getThumbnailFilePath();
		saveAttachment(request, file, attachment, null, attPropertyInfo);
		// Old files are deleted only after the new file and row are saved, so a failed save leaves
		// the previous content in place; the new name is a fresh id, so it never equals the old
		// one.
		if (keepUploadedFileInLocal() && ZStringUtils.notEmpty(prevFilePath)) {
			deleteAttachmentFile(request, attachment, prevFilePath);
			deleteAttachmentFile(request, attachment, prevTnFilePath);
		}
	}

	/**
	 * Clears the file content but keeps the attachment row; a row whose fileUploaded flag is not
	 * TRUE, including null, is refused as a bad request.
	 */
	@Override
	public void deleteAttachmentContent(HttpServletRequest request,
			String ownerClassName, String oneToManyProperty,
			String attachmentId) {
		Object[] info = resolveAttachmentInfo(ownerClassName, oneToManyProperty);
		checkPermissions((OneToManyInfo) info[1]);
		@SuppressWarnings("unchecked")
		Class<Attachment<UuidEntity>> attachmentClass = (Class<Attachment<UuidEntity>>) info[2];
		Attachment<UuidEntity> attachment = readWriteDao.find(
				attachmentClass, attachmentId);
		if (attachment == null) {
			throw new DataNotFoundException(attachmentClass, attachmentId);
		}
		if (!Boolean.TRUE.equals(attachment.getFileUploaded())) {
			throw new BadRequestException();
		}
		// Paths are read before the fields are nulled below, since the local deletes need them.
		String storedFilePath = attachment.getStoredFilePath();
		String thumbnailFilePath = attachment.getThumbnailFilePath();
		if (isExternalStorage()) {
			deleteExternalStorage(attachment);
		}
		if (keepUploadedFileInLocal()) {
			deleteAttachmentFile(request, attachment, storedFilePath);
			deleteAttachmentFile(request, attachment, thumbnailFilePath);
		}
		attachment.setFileSize(null);
		attachment.setStoredFilePath(null);
		attachment.setThumbnailFilePath(null);
		attachment.setUploadedTime(null);
		attachment.setUploadedFileName(null);
		attachment.setExternalStorageRef(null);
		// Merge rather than persist, since the row already exists and only its file fields are
		// cleared.
		readWriteDao.merge(attachment);
	}

	/**
	 * Empty hook called from deleteAttachmentContent when isExternalStorage() is true; subclasses
	 * with remote storage put the delete here.
	 */
	protected void deleteExternalStorage(Attachment<?> attachment) {
	}

	/**
	 * @see #doCopyExternalStorage(HttpServletRequest, Attachment, Attachment)
	 * @see #doCopyLocalFile(HttpServletRequest, String, String, Attachment)
	 */
	@Override
	public void copyAttachmentContent(HttpServletRequest request,
			Attachment<?> src, Attachment<?> target) {
		// Metadata is copied first, then external content, then local files; the stored and
		// thumbnail paths on target are set only by those later steps.
		Assert.notNull(src, "[src] is required");
		Assert.notNull(target, "[target] is required");
		assertCanCopyContent(request, src, target);
		target.setFileSize(src.getFileSize());
		target.setUploadedTime(src.getUploadedTime());
		target.setUploadedFileName(src.getUploadedFileName());
		// external storage
		doCopyExternalStorage(request, src, target);
		if (keepUploadedFileInLocal()) {
			doCopyLocalFiles(request, src, target);
		}
	}

	protected abstract void assertCanCopyContent(HttpServletRequest request,
			Attachment<?> src, Attachment<?> target);

	/**
	 * Do make a copy to the external storage and set corresponding information
	 * associating with the external storage to the <code>target</code>.
	 * 
	 * @param request
	 *            ,current request
	 * @param src
	 * @param target
	 */
	protected void doCopyExternalStorage(HttpServletRequest request,
			Attachment<?> src, Attachment<?> target) {

	}

	/**
	 * Make a copy of the stored file (and the stored thumbnail file if exists)
	 * from the local storage area.
	 * 
	 * @param request
	 *            ,current request
	 * @param src
	 * @param target
	 * @see Attachment#getThumbnailFilePath()
	 * @see #doCopyLocalFile(HttpServletRequest, String, String, Attachment)
	 */
	protected void doCopyLocalFiles(HttpServletRequest request,
			Attachment<?> src, Attachment<?> target) {
		// Nothing local is copied when the source has no stored path, so target keeps whatever
		// paths it already had.
		if (ZStringUtils.isEmpty(src.getStoredFilePath())) {
			return;
		}
		// Passing null makes doCopyLocalFile create a fresh id-based name, keeping the source's
		// extension.
		Path targetRelativePath = doCopyLocalFile(request,
				src.getStoredFilePath(), null, target);
		// Persisted with forward slashes, in the same form as paths saved on upload.
		target.setStoredFilePath(normalizePath(targetRelativePath.toString(),
				true));
		if (ZStringUtils.notEmpty(src.getThumbnailFilePath())) {
			// copy thumbnail
			String targetThumbnail = genThumbnailFileName(targetRelativePath);
			// The thumbnail name is derived from the new stored path: "<newId>.png" yields
			// "<newId>-tn.png" in the same folder.
			targetRelativePath = doCopyLocalFile(request,
					src.getThumbnailFilePath(), targetThumbnail, target);
			target.setThumbnailFilePath(normalizePath(
					targetRelativePath.toString(), true));
		}
	}

	/**
	 * Make a copy of a local stored file.
	 * 
	 * @param request
	 *            ,current request
	 * @param srcStoredPath
	 *            , the located path of the src file, a relative path
	 * @param targetFileName
	 *            , the target file's located name
	 * @param target
	 *            ,owner of the target file
	 * @return target relative file path
	 * @see #getUploadedFileAbsoluteStoredPath(HttpServletRequest, Object,
	 *      boolean)
	 */
	protected Path doCopyLocalFile(HttpServletRequest request,
			String srcStoredPath, String targetFileName, Attachment<?> target) {
		// The relative source path is resolved against the context path, as on upload.
		Path srcAbsolutePath = getUploadedFileAbsoluteStoredPath(request,
				Paths.get(srcStoredPath), false);
		if (targetFileName == null) {
			targetFileName = getStoredFileName(srcStoredPath);
		}
		// The target goes under target's own subfolder, so copied content sits apart from the
		// source file.
		Path targetRelativePath = getUploadedFileRelativePath(target).resolve(
				targetFileName);
		try {
			// If the source file is absent, nothing is copied, but the relative target path is
			// still returned and recorded by the caller.
			if (Files.exists(srcAbsolutePath)) {
				Path targetAbsolutePath = getUploadedFileAbsoluteStoredPath(
						request, targetRelativePath, true);
				// Target directories are created only when a copy actually happens, and an
				// existing file at the target path is overwritten.
				Files.copy(srcAbsolutePath, targetAbsolutePath,
						StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			throw new UnsupportedOperationException(String.format(
					"failed to copy[%s] to [%s]", srcAbsolutePath,
					targetRelativePath), e);
		}
		return targetRelativePath;
	}

}
