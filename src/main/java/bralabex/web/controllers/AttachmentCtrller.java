/*
 * Maps the attachment endpoints, upload, download, view, attach and delete, onto one
 * AttachmentService. Apart from checking the download key, each handler only passes its request
 * parameters on. The handlers that return void leave it to the service to write the response.
 * deleteFile instead returns a quiet success once the service call returns without throwing. The
 * service comes in through a @Resource setter, so it is null until the container injects it.
 */
package bralabex.web.controllers;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

import bralabex.core.util.ZStringUtils;
import bralabex.web.BadRequestException;
import bralabex.web.attachment.AttachmentService;

/**
 * All endpoints sit under /bralabex/attachment and delegate to attachmentService.
 */
@Controller
@RequestMapping("/bralabex/attachment")
public class AttachmentCtrller extends AbstractCtrller {

    /**
     * Protected, so subclasses can use the injected service directly.
     */
    protected AttachmentService attachmentService;
    @Resource
    public void setAttachmentService(AttachmentService attachmentService) {
        this.attachmentService = attachmentService;
    }

    @Override
    public String toString() {
        return new StringBuilder(getClass().getSimpleName()).append(" with : ").append(attachmentService).toString();
    }

    @Override
    protected String getViewPath(HttpServletRequest request) {
        // Pages rendered through this controller use the "fileUpload" view.
        return "fileUpload";
    }

    //----------------------------------------------------------------------
    //files
    /** 将文件上传到服务器 */
    @RequestMapping(value = "upload", method = RequestMethod.POST)
    public void upload(HttpServletRequest request,
                       HttpServletResponse response,
                       @RequestParam MultipartFile file,
                       @RequestParam String ownerClass,
                       @RequestParam String oneToManyField,
                       @RequestParam(required = false) String ownerId,
                       @RequestParam(required=false) String extraProperties) {

    	// ownerId and extraProperties are optional and reach the service as null when they are
    	// missing.
    	attachmentService.upload(request, response, file, ownerClass, oneToManyField, ownerId, extraProperties);
    }

    @RequestMapping(value = "download", method = {RequestMethod.GET, RequestMethod.POST})
    @ResponseBody
    public void download(HttpServletRequest request, HttpServletResponse response, @RequestParam(defaultValue = "") String fileStorageKey, @RequestParam String readableFileName) throws Exception {
    	// The defaultValue makes a missing fileStorageKey an empty value rather than null, so the
    	// older storedFilePath parameter is tried as a fallback.
    	if (ZStringUtils.isEmpty(fileStorageKey)) {
    		fileStorageKey = request.getParameter("storedFilePath");
    	}
        if (ZStringUtils.isEmpty(fileStorageKey)) {
            // When neither parameter gives a key, the request is rejected before the service is
            // called.
            throw new BadRequestException("'fileStorageKey' is not specified");
        }
        attachmentService.download(request, response, fileStorageKey, readableFileName);
    }

    @RequestMapping(value = "prepareFileToView", method = RequestMethod.GET)
    public void prepareFileToView(HttpServletRequest request, HttpServletResponse response, @RequestParam String fileStorageKey) {
        // Unlike download, these GET-only handlers take the key only as fileStorageKey, with no
        // fallback parameter.
        attachmentService.prepareFileToView(request, response, fileStorageKey);
    }

    @RequestMapping(value = "viewFile", method = RequestMethod.GET)
    public void viewFile(HttpServletRequest request, HttpServletResponse response, @RequestParam String fileStorageKey) {
        attachmentService.viewFileInResponse(request, response, fileStorageKey);
    }

    /** 上传文件, 并将其关联到指定的一对多的Attachment引用 */
    @RequestMapping(value = "attachFile", method = RequestMethod.POST)
    @ResponseBody
    public void attachFile(HttpServletRequest request,
    		@RequestParam MultipartFile file,
    		@RequestParam String ownerClass,
    		@RequestParam String oneToManyField,
    		@RequestParam String attachmentId) {
    	// Every parameter is required, so Spring rejects the request before this point if any is
    	// missing.
    	attachmentService.attachFile(request, file, ownerClass, oneToManyField, attachmentId);
    }

    /** 删除指定attachment的相关内容 */
    @RequestMapping(value = {"deleteFile", "deleteAttachmentContent"}, method = {RequestMethod.GET, RequestMethod.POST})
    @ResponseBody
    public ActionResult deleteFile(HttpServletRequest request,
    		@RequestParam String ownerClass,
            @RequestParam String oneToManyField,
            @RequestParam String attachmentId) {

    	attachmentService.deleteAttachmentContent(request, ownerClass, oneToManyField, attachmentId);
        // Returns success without a message; any exception from the service skips this return.
        return ActionResult.quieteSuccess();
    }

}
