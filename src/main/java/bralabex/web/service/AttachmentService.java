/*
 * Declares the operations that web callers use on attachment entities: upload, download, view,
 * replace, empty and copy their file content, plus a hook that runs after an attachment is
 * removed. An owner class name and a one-to-many field name select which attachment type and which
 * permissions apply. AbstractAttachmentService implements the common flow.
 */
package bralabex.web.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

import bralabex.data.jpa.CommonDao;
import bralabex.web.domain.Attachment;

public interface AttachmentService {
	
	public CommonDao getDao();
	
	/**
	 * Runs after an attachment entity has been removed. In AbstractAttachmentService it deletes
	 * only the stored file and the thumbnail file, and leaves the entity alone.
	 */
	public void postAttachmentRemove(Attachment<?> attachment);
	
	/**
	 * 文件上传。
	 * 
	 * 如果附件还没有所属的业务对象，则把附件的 id 写回响应文本(即respTxt)，
	 * 由前端的JavaScript代码捕捉后再去创建业务对象。
	 * 
	 * @param request
	 * @param response
	 * @param file
	 * @param ownerClassName
	 * @param oneToManyField
	 * @param ownerId
	 */
	public void upload(HttpServletRequest request, HttpServletResponse response, MultipartFile file,
			String ownerClassName, String oneToManyField, String ownerId);
	
	/**
	 * fileStorageKey chooses the content to send, and readableFileName is the name the download is
	 * sent under.
	 */
	public void download(HttpServletRequest request, HttpServletResponse response, String fileStorageKey,
			String readableFileName) throws Exception;
	
	/**
	 * 加载一个已上传的文件到页面上以查看，如加载PDF、图片、TXT等文件。
	 * 
	 * @param request
	 * @param response
	 * @param fileStorageKey
	 */
	public void prepareFileToView(HttpServletRequest request, HttpServletResponse response, String fileStorageKey);
	
	/**
	 * 用一个新的文件替换以存在的一个附件文件，并删除以前存在的附件文件。
	 * 
	 * @param request
	 * @param file
	 * @param attachmentId
	 */
	public void attachFile(HttpServletRequest request, MultipartFile file, String attachmentClass,
			String attachmentField, String attachmentId);
	
	/**
	 * 删除一个已存在的附件文件<font color="red">内容</font>，当然，附件对象仍然存在，
	 * 只是其相的内容字段都被清空了。
	 * 
	 * @param request
	 * @param attachmentId
	 */
	public void deleteAttachmentContent(HttpServletRequest request, String attachmentClass,
			String attachmentField, String attachmentId);
	
	/**
	 * Copies only file content and file metadata from src to target, and does not persist target.
	 */
	public void copyAttachmentContent(HttpServletRequest request, Attachment<?> src, Attachment<?> target);
	
}
