/*
 * Copies a temporary file into the file service, passing em, tempfile and a fresh uid on each
 * call.
 */
package kd.fi.er.business.utils;

import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 附件处理
 */
public class AttachmentUtils {

    /** 临时文件转存到文件服务（费用应用下），返回文件服务中的地址 */
    public static String uploadTempfile(String url, String name) {
        return AttachmentServiceHelper.saveTempToFileService(url, "em", "tempfile", AttachmentServiceHelper.generateUid(), name);
    }
}
