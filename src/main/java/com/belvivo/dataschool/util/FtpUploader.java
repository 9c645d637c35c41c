/*
 * Uploads one local file to an FTP server over a single FTPClient, with support for resuming. A
 * caller runs connectAndLogin, then upload, then disconnect. upload sets passive binary mode,
 * creates and enters any remote directories named in the path, and compares remote and local sizes
 * to skip, refuse, resume or start fresh. It delegates the byte copy to uploadFile, which posts
 * whole-percent progress to the Handler. Outcomes come back as UploadResult values, while
 * IOExceptions from client calls propagate to the caller.
 */
package com.belvivo.dataschool.util;

import android.os.Handler;
import android.os.Message;

import com.belvivo.dataschool.common.CommonActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpUploader {

    /**
     * Every method here uses this one client, so the connection, mode and working directory left
     * by one call carry into the next.
     */
    public FTPClient client = new FTPClient();
    private Handler progressHandler = null;

    public FtpUploader(CommonActivity activity, Handler handler) {
        progressHandler = handler;
        // Echoes every FTP command and reply to standard output.
        client.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));
    }

    /**
     * Appends to the remote file from remoteSize onward and reports progress per whole percent.
     * Percentages are computed against the total size; an error during the transfer makes the
     * result a failure even when completePendingCommand succeeds.
     */
    public UploadResult uploadFile(String remoteFile, File localFile, FTPClient ftpClient, long remoteSize)
            throws IOException {
        OutputStream outputStream = null;
        RandomAccessFile input = null;
        boolean transferFailed = false;

        try {
            Long total = localFile.length();
            input = new RandomAccessFile(localFile, "r");
            // Reinterprets the name's UTF-8 bytes as ISO-8859-1 characters, one char per byte.
            // upload and createRemoteDirectories use the same conversion for listing and directory
            // names.
            remoteFile = new String(remoteFile.getBytes("UTF-8"), "iso-8859-1");

            outputStream = ftpClient.appendFileStream(remoteFile);
            if (outputStream == null) {
                // No data stream means the server refused the append; the failure variant returned
                // matches whether a resume was attempted.
                return remoteSize > 0 ? UploadResult.Upload_From_Break_Failed : UploadResult.Upload_New_File_Failed;
            }
            long readByteNumber = 0L;
            long step = 0L;
            long currentStep = 0L;
            if (remoteSize > 0) {
                ftpClient.setRestartOffset(remoteSize);
                // 计算已经完成的百分比
                currentStep = remoteSize * 100 / total;
                input.seek(remoteSize);
                readByteNumber = remoteSize;
            }
            byte[] bytes = new byte[1024];
            int c;

            // An empty local file ends the loop at once, so the per-chunk division by total never
            // runs when remoteSize is 0.
            while ((c = input.read(bytes)) != -1) {
                outputStream.write(bytes, 0, c);
                readByteNumber += c;
                step = readByteNumber * 100 / total;
                // A message is posted only when the whole-percent value changes, giving at most
                // about 100 messages per upload.
                if (step != currentStep) {
                    currentStep = step;

                    System.out.println("上传进度:" + currentStep);
                    //发送信息
                    if(progressHandler != null) {
                        Message msg = Message.obtain();
                        // Receivers recognise the progress message by what 90001 and read the
                        // percent from arg1.
                        msg.what = 90001;
                        msg.arg1 = (int) currentStep;
                        progressHandler.sendMessage(msg);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is swallowed so that the streams still close and
            // completePendingCommand still runs; the flag then forces a failed result.
            transferFailed = true;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (Exception e) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                }
            }
        }

        // Must run after the stream closes to finish the transfer; its reply and any transfer error
        // decide success.
        boolean isCommpletePendingCommand = ftpClient.completePendingCommand() && !transferFailed;
        // A remoteSize above zero selects the resume variants; otherwise the new-file variants are
        // used.
        return remoteSize > 0 ? (isCommpletePendingCommand ? UploadResult.Upload_From_Break_Success :
                UploadResult.Upload_From_Break_Failed)
                : (isCommpletePendingCommand ? UploadResult.Upload_New_File_Success :
                UploadResult.Upload_New_File_Failed);
    }


    public UploadResult upload(String filePath, String newPath) throws IOException {
        UploadResult status;

        String dirName = "";
        // 连接验证成功之后才能进行上传

        client.enterLocalPassiveMode();

        // 设置FTP 图片文件类型为二进制
        client.setFileType(FTP.BINARY_FILE_TYPE);
        // 处理中文文件夹问题
        client.setControlEncoding("UTF-8");

        // A path containing a slash is split. createRemoteDirectories leaves the client in the
        // target directory, and newPath is cut to the file name, so the listing and upload below
        // are relative to it. E.g. "/a/b/c.txt" leaves the client in b and uploads "c.txt".
        if (newPath.contains("/")) {
            int start = newPath.lastIndexOf("/");
            dirName = newPath.substring(start + 1);
            // 需要在ftp服务器上创建文件夹
            status = createRemoteDirectories(newPath, client);
            if (status == UploadResult.Create_Directory_Fail) {
                return UploadResult.Create_Directory_Fail;
            }
            newPath = dirName;
        }
        // 可以支持断点续传
        FTPFile[] files = client.listFiles(new String(newPath.getBytes("UTF-8"), "iso-8859-1"));
        File f = null;
        // Exactly one listing entry is taken to mean the file already exists.
        if (files.length == 1) {
            // 文件已经存在
            long remoteSize = files[0].getSize();
            f = new File(filePath);
            long localSize = f.length();
            if (remoteSize == localSize) { // 文件已经上传完毕
                return UploadResult.File_Exits;
            } else if (remoteSize > localSize) { // 远程文件大于本地文件
                return UploadResult.Remote_Bigger_Local;
            } else {
                // Resume case, e.g. a remote size of 400 bytes and a local size of 1000: the local
                // file is read from byte 400 and appended.
                status = uploadFile(newPath, f, client, remoteSize);
                // 断点续传失败，则删除远程文件重新上传
                if (status == UploadResult.Upload_From_Break_Failed) {
                    // When a resume fails, the partial remote file is deleted and the whole file
                    // is sent from zero. A failed delete stops the upload here.
                    boolean result = client.deleteFile(newPath);
                    if (!result) {
                        return UploadResult.Delete_Remote_Faild;
                    }
                    status = uploadFile(newPath, f, client, 0);
                }
            }
        } else {
            // Zero or several matches start a fresh upload from the first byte.
            status = uploadFile(newPath, new File(filePath), client, 0);
        }
        return status;

    }


    /**
     * 递归创建远程服务器目录
     *
     * @param remote    远程服务器文件绝对路径
     * @param ftpClient FTPClient对象
     * @return 目录创建是否成功
     * @throws IOException
     */
    public UploadResult createRemoteDirectories(String remote, FTPClient ftpClient) throws IOException {
        UploadResult status = UploadResult.Create_Directory_Success;
        // directory keeps everything up to and including the last slash, e.g. "/a/b/c.txt" gives
        // "/a/b/". The full path is tried first using its GBK bytes. Only if that change fails is
        // it walked one segment at a time.
        String directory = remote.substring(0, remote.lastIndexOf("/") + 1);
        if (!directory.equalsIgnoreCase("/") && !ftpClient.changeWorkingDirectory(new String(directory.getBytes("GBK"),
                "iso-8859-1"))) {
            // 如果远程目录不存在，则递归创建远程服务器目录
            int start = 0;
            int end = 0;
            if (directory.startsWith("/")) {
                start = 1;
            }
            end = directory.indexOf("/", start);
            while (true) {
                // Segments are taken without the leading slash, so each one resolves against the
                // current directory and the walk descends one level per pass. A level is created
                // only when changing into it fails.
                String subDirectory = new String(remote.substring(start, end).getBytes("UTF-8"), "iso-8859-1");
                if (!ftpClient.changeWorkingDirectory(subDirectory)) {
                    if (ftpClient.makeDirectory(subDirectory)) {
                        ftpClient.changeWorkingDirectory(subDirectory);
                    } else {
                        System.out.println("创建目录失败");
                        return UploadResult.Create_Directory_Fail;
                    }
                }
                start = end + 1;
                end = directory.indexOf("/", start);
                // 检查所有目录是否创建完毕
                if (end <= start) {
                    break;
                }
            }
        }
        // Success is also returned when directory is "/" or the full path already exists; in those
        // cases no segment is created.
        return status;
    }


    /**
     * 断开连接
     *
     * @throws IOException
     */
    public void disconnect() throws IOException {
        if (client.isConnected()) {
            client.disconnect();
        }
    }

    /**
     * 连接并登录
     */
    public boolean connectAndLogin(String ip, int port, String user, String password) throws IOException {
        // 连接
        client.connect(ip, port);
        client.setControlEncoding("UTF-8");
        // The reply to connect must be 2xx before logging in; otherwise the connection is closed
        // and false is returned.
        int reply = client.getReplyCode();

        // 接收返回码显示是否成功，如果不成功关闭连接
        if (!FTPReply.isPositiveCompletion(reply)) {
            disconnect();
            return false;
        }

        // 登录
        if (!client.login(user, password)) {
            disconnect();
            return false;
        }

        return true;
    }

}
