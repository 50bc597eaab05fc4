package bralabex.web.domain;

/**
 * 表示附件采用外部存储
 * 
 */
public interface AttachmentExternalStorageAware {

}
