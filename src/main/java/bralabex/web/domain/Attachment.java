/*
 * Mapped superclass for an auditable attachment holding one uploaded file, generic in the owning
 * entity type. It stores the display name, paper-submitted flag, original file name, size, upload
 * time, stored and thumbnail paths, category and external reference. The storage key, readable
 * name, readable size and uploaded flag are computed on read and marked transient, so they add no
 * columns. These derived values are mostly driven by the stored file path and by whether the
 * subclass implements AttachmentExternalStorageAware.
 */
package bralabex.web.domain;

import java.util.Date;

import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import bralabex.core.util.ZFileUtils;
import bralabex.core.util.ZNumberUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.UuidEntity;
import bralabex.sysmgt.domain.AbstractAuditableEntity;
import bralabex.web.jackson.annotation.JsonBooleanFormat;

/**
 * 附件(只能有一个上传的文件)
 */
@MappedSuperclass
public abstract class Attachment<Owner extends UuidEntity> extends AbstractAuditableEntity {

	/* 附件名称 */
	private String name;
	
	/* 是否已上传文件 */
	@JsonBooleanFormat(trueText="已上传", falseText="否")
	private Boolean fileUploaded;
	
	/* 是否已提交纸件 */
	@JsonBooleanFormat(trueText="已提交", falseText="否")
	private Boolean paperSubmitted;
	
	/* 上传文件的名称 */
	private String uploadedFileName;
	
	/* 文件大小 */
	private Long fileSize;
	
	/* 上传时间 */
	private Date uploadedTime;
	
	/* 存储上传文件在硬盘上的路径 */
	private String storedFilePath;
	/* 缩略图路径 */
	private String thumbnailFilePath;
	
	/* 附件类型 */
	private String category;
	
	/* 存储在外部系统中的附件ID */
	private String externalStorageRef;
	
	/**
	 * The owner accessors are transient here, so this class maps no owner column itself.
	 */
	@Transient
	@XmlTransient
	public abstract Owner getOwner();
	public abstract void setOwner(final Owner owner);
	
	/**
	 * 外部存储的附件为 "类名,ID"，否则为存储路径
	 */
	@Transient
	@XmlTransient
	public String getFileStorageKey() {
		// An externally stored subclass yields its fully qualified class name, a comma and its id.
		// Any other subclass yields the stored path, which may be null.
		return (this instanceof AttachmentExternalStorageAware ? String.format("%s,%s", this.getClass().getName(), this.getId()) : this.getStoredFilePath());
	}
	
	@Transient
	@XmlTransient
	public String getReadableFileName() {
		// A non-empty display name is joined by a dot to the stored path's extension. Otherwise
		// the original uploaded file name is returned.
		if (ZStringUtils.notEmpty(this.getName())) {
			return this.getName() + "." + ZFileUtils.getExtension(this.getStoredFilePath());
		} else {
			return this.getUploadedFileName();
		}
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	@Transient
	@XmlTransient
	public Boolean getFileUploaded() {
		// Computed from the stored path rather than the fileUploaded field, so it is true exactly
		// when a non-empty path is set.
		return ZStringUtils.notEmpty(this.getStoredFilePath());
	}
	
	public Boolean getPaperSubmitted() {
		return paperSubmitted;
	}
	public void setPaperSubmitted(Boolean paperSubmitted) {
		this.paperSubmitted = paperSubmitted;
	}
	
	public String getUploadedFileName() {
		return uploadedFileName;
	}
	public void setUploadedFileName(String uploadedFileName) {
		this.uploadedFileName = uploadedFileName;
	}
	
	public Long getFileSize() {
		return fileSize;
	}
	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}
	
	@Transient
	@XmlTransient
	public String getReadableFileSize() {
		// An unknown size gives an empty string, not null.
		return this.fileSize != null ? ZNumberUtils.formatSize(this.fileSize) : "";
	}
	
	public Date getUploadedTime() {
		return uploadedTime;
	}
	public void setUploadedTime(Date uploadedTime) {
		this.uploadedTime = uploadedTime;
	}
	
	public String getStoredFilePath() {
		return storedFilePath;
	}
	/**
	 * This path drives getFileUploaded, the extension in getReadableFileName and the non-external
	 * storage key.
	 */
	public void setStoredFilePath(String storedFilePath) {
		this.storedFilePath = storedFilePath;
	}
	
	public String getThumbnailFilePath() {
		return thumbnailFilePath;
	}
	public void setThumbnailFilePath(String thumbnailFilePath) {
		this.thumbnailFilePath = thumbnailFilePath;
	}

	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	
	public String getExternalStorageRef() {
		return externalStorageRef;
	}
	public void setExternalStorageRef(final String externalStorageRef) {
		this.externalStorageRef = externalStorageRef;
	}
	
}
