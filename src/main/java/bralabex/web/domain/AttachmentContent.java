/*
 * Mapped superclass holding an attachment's file bytes apart from its metadata, linked by the
 * attachment id string. Extension, size and content have updatable=false, so the ORM writes them
 * on insert and leaves them out of later updates. The content is a LOB and is kept out of JSON
 * output.
 */
package bralabex.web.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;

import bralabex.data.domain.UuidEntity;

@MappedSuperclass
public abstract class AttachmentContent extends UuidEntity {

	/* 所属的附件 */
	private String attachmentId;
	
	/* 文件后缀 */
	private String fileExtension;
	
	/* 内容大小 */
	private Long fileSize;
	
	/* 文件内容 */
	private byte[] content;
	
	public String getAttachmentId() {
		return attachmentId;
	}
	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}
	
	@Column(updatable=false)
	public String getFileExtension() {
		return fileExtension;
	}
	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}
	
	@Column(updatable=false)
	public Long getFileSize() {
		return fileSize;
	}
	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}
	
	@JsonIgnore
	@Lob
	@Column(updatable=false)
	public byte[] getContent() {
		return content;
	}
	public void setContent(byte[] content) {
		this.content = content;
	}
	
}
