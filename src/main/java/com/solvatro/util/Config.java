/*
 * Static settings for chunked file upload: target URL, form field names, thread limit, timeout and
 * sizes; the private constructor blocks instances.
 */
package com.solvatro.util;

public class Config {
    public static String url = HttpPaths.WEB_URL + "/bigFileUpload/bigFileUpload_upload.action";
    
    // 上传文件表单字段定义(多个用逗号隔开),可不定义此字段
    public static String keyFile = "file";
    
    // 上传文件名表单字段定义
    public static String keyFileName = "fileName";
    
    // 文件分块的数量
    public static String keyPartCount = "partCount";
    
    // 线程上传最大值
    public static int maxUpload = 5;
    
    //连接超时时间/毫秒
    public static int timeOut = 120000;
    
    //文件的切割大小/byte
    public static int partSize = 1024000;
    
    //每次读取的大小（最大值1024*1024byte）
    public static int maxRead = 5;

    private Config() {

    }
}
