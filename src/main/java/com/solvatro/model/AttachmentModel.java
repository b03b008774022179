package com.solvatro.model;

import java.util.List;

/**
 * 笔记的附件(录音、视频、照片、文档)
 */
public class AttachmentModel {
	/** 附件名称 */
	public String attachmentName;
	/** 附件路径 */
	public String attachmentPath;
	/** 附件类型 0:录音 1:视频 2:照片 3:文档 */
	public String type;
	/** 附件大小(显示用) */
	public String fileSize;
	/** 子附件(文件夹下的文件) */
	public List<AttachmentModel> childAttachmentModel;

	public AttachmentModel(String attachmentName, String attachmentPath,
			String type, List<AttachmentModel> childAttachmentModel) {
		this.attachmentName = attachmentName;
		this.attachmentPath = attachmentPath;
		this.type = type;
		this.childAttachmentModel = childAttachmentModel;
	}

	/** 附件类型 0:录音 1:视频 2:照片 3:文档 */
	public String getType() {
		return type;
	}
}
