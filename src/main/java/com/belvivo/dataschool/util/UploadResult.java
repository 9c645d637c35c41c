package com.belvivo.dataschool.util;

/**
 * Result codes for remote directory creation, new-file upload, and resumed upload.
 */
public enum  UploadResult {
    Create_Directory_Fail, //网络创建目录失败
    Create_Directory_Success, //网络创建目录成功
    Upload_New_File_Success,  //上传新文件成功
    Upload_New_File_Failed,   //上传新文件失败
    File_Exits,    //文件已经存在
    Remote_Bigger_Local, //网络文件过大
    Upload_From_Break_Success, //断点续传成功
    Upload_From_Break_Failed,  //断点续传失败
    Delete_Remote_Faild;   //删除远程文件失败
}
