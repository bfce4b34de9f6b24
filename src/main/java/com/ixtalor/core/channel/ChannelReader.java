/*
 * Finds the app's channel data (promote id, promote account and pack version) in the installed APK
 * and keeps it in a singleton that is built on first use. It first reads a fixed window of bytes
 * that ends at the APK Signing Block footer. It finds that window by walking back from the ZIP End
 * of Central Directory record to the central directory start. If that text is empty, it reads a
 * channel file from the classpath, then from the APK's META-INF entries. The text must be a
 * brace-delimited JSON object with a "version" key, or an empty Channel is used.
 */
package com.ixtalor.core.channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.ixtalor.core.provider.ApplicationWrapper;
import com.ixtalor.core.util.FileHelper;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelReader {
    /**
     * Set once in the constructor and final, so it is never re-read for the life of the singleton.
     */
    private final Channel channel;

    private ChannelReader(){
        channel = getChannelContent();
    }

    /**
     * The nested holder class is loaded, and the reader built, only on the first call here; JVM
     * class initialisation runs that construction once even with concurrent callers.
     */
    public static ChannelReader with(){
        return SingletonHolder.singleton;
    }

    /**
     * Size of the window read just before the signing block footer; the channel text and any
     * padding must fit inside it.
     */
    private static final int DEFAULT_CHANNEL_MAX_LENGTH = 1024; //渠道信息最大长度
    private static final long APK_SIG_BLOCK_MAGIC_LO = 0x20676953204b5041L;   //APK签名尾块魔数签名的低位
    private static final long APK_SIG_BLOCK_MAGIC_HI = 0x3234206b636f6c42L;   //APK签名尾块魔数签名的高位
    private static final int APK_SIG_BLOCK_MIN_SIZE = 32;

    /**
     * An EOCD record is 22 fixed bytes plus a comment whose uint16 length caps it at 65535 extra
     * bytes, which bounds the backward search.
     */
    private static final int ZIP_EOCD_REC_MIN_SIZE = 22;
    private static final int ZIP_EOCD_REC_SIG = 0x06054b50;
    private static final int ZIP_EOCD_COMMENT_LENGTH_FIELD_OFFSET = 20;
    private static final int UINT16_MAX_VALUE = 65535;

    public static final String CHANNEL_FILE_NAME = "META-INF/sdk_package.properties";    //原包下渠道信息文件

    private Channel getChannelContent() {
        String channelFileContent;
        // Text from the signing block is used whenever it is non-empty; the META-INF lookup runs
        // only when it is empty.
        if (TextHelper.isNotEmpty(channelFileContent = getSignDirChannelInfo(ApplicationWrapper.context()))) {
            LogHelper.d("v2签名区块中读取到的渠道信息：" + channelFileContent);
        } else {
            channelFileContent = getSignDirFileContent(CHANNEL_FILE_NAME);
            LogHelper.d("META-INF签名目录下读取到的渠道信息：" + channelFileContent);
        }
        if (TextHelper.isEmpty(channelFileContent)) {
            return new Channel();
        }

        // Only a JSON object is accepted, so a properties-style line such as promote_id=3 is
        // rejected here before any parsing.
        if (!channelFileContent.startsWith("{") || !channelFileContent.endsWith("}")) {
            LogHelper.d("渠道文件内容与约定格式不匹配~");
            return new Channel();
        }

        Channel result;
        try {
            LogHelper.d("渠道信息：" + channelFileContent);
            JSONObject jsonObj = new JSONObject(channelFileContent);
            // optString gives an empty string for absent keys, so these two are optional;
            // getString below throws for a missing version, and the catch then returns an empty
            // Channel.
            String promoteId = jsonObj.optString("promote_id"); // 渠道号(允许空)
            String promoteAccount = jsonObj.optString("promote_account"); // 推广账号
            String version = jsonObj.getString("version"); // 打包的版本号
            result = new Channel(promoteId, promoteAccount, version);
            System.out.println(result);
        } catch (JSONException err) {
            LogHelper.d("解析渠道信息异常：" + err.getMessage());
            result = new Channel();
        }
        return result;
    }

    public Channel getChannel() {
        return channel;
    }

    private static class SingletonHolder {
        private static final ChannelReader singleton = new ChannelReader();
    }

    /**
     * 读取META-INF签名目录下的文件内容
     *
     * @param fileName 文件名
     * @return 文件内容
     */
    public static String getSignDirFileContent(String fileName) {
        if (TextHelper.isEmpty(fileName)) {
            LogHelper.d("读取" + fileName + "文件内容" + "\t文件地址有误~");
            return "";
        }
        // The leading slash makes the classpath lookup absolute, e.g.
        // "/META-INF/sdk_package.properties".
        String metaInfFileName = "/" + fileName;
        String result;
        try {
            result = FileHelper.readFileContent(metaInfFileName, TextHelper.class.getResourceAsStream(metaInfFileName));
            if (TextHelper.isNotEmpty(result)) {
                return result;
            }

            // getMetaInfDirFileContent adds the "META-INF/" prefix itself.
            return getMetaInfDirFileContent(fileName.replaceFirst("^META-INF/", ""));
        } catch (Exception ex) {
            LogHelper.d("获取" + fileName + "文件异常" + "\t" + ex.getMessage());
        }
        return  "";
    }

    /**
     * 读取META-INF目录下的文件内容
     *
     * @param fileName 文件名
     * @return 文件内容
     */
    public static String getMetaInfDirFileContent(String fileName) {
        ZipFile zip = null;
        try {
            String sourceDir = ApplicationWrapper.context().getApplicationInfo().sourceDir;
            zip = new ZipFile(sourceDir);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // This is a prefix test, so for "sdk_package.properties" an entry
                // "META-INF/sdk_package.properties.bak" also matches; the first match in entry
                // order wins, and entries whose size is 0 or unknown (-1) are skipped.
                if (entry.getSize() > 0 && entryName.startsWith("META-INF/" + fileName)) {
                    InputStream in = zip.getInputStream(entry);
                    BufferedReader inputReader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder strBuilder = new StringBuilder();
                    String str = "";
                    // readLine drops line terminators, so multi-line content comes back joined
                    // without separators.
                    while ((str = inputReader.readLine()) != null) {
                        strBuilder.append(str);
                    }
                    inputReader.close();
                    return strBuilder.toString();
                }
            }
        } catch (IOException err) {
            LogHelper.d("获取META-INF目录下文件信息异常" + err.getMessage());
        } finally {
            // The archive is closed on every path, including the early return from inside the
            // loop.
            if (null != zip) {
                try {
                    zip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * 从当前安装的APK的v2签名区块中读取渠道信息
     *
     * @return 返回SDK标准渠道信息
     */
    private String getSignDirChannelInfo(Context context) {
        String sourceDir;
        //步骤1:获取当前应用安装在设备上的路径
        try {
            //获取ApplicationInfo
            ApplicationInfo appInfo = context.getApplicationInfo();
            // Each failure here returns "", which makes getChannelContent fall back to the
            // META-INF lookup.
            if (appInfo == null) {
                LogHelper.d("获取当前APK安装包路径失败：ApplicationInfo = null !");
                return "";
            }
            sourceDir = appInfo.sourceDir;
        } catch (Throwable ex) {
            LogHelper.d("获取当前APK安装包路径异常：" + ex.getMessage());
            return "";
        }
        if (TextHelper.isEmpty(sourceDir)) {
            LogHelper.d("未读取到当前安装的APK地址!");
            return "";
        }

        return getV2SignChannelInfo(new File(sourceDir), DEFAULT_CHANNEL_MAX_LENGTH);
    }

    /**
     * 从APK中读取渠道号
     *
     * @param apk              apk文件
     * @param channelMaxLength 允许采集的渠道最大长度(如果考虑加固情况，注意留意buff长度是否能容纳渠道数据，不然会导致无法取渠道)
     * @return 读取到的渠道信息(失败时返回空字符串)
     */
    public String getV2SignChannelInfo(File apk, int channelMaxLength) {
        //获取APK的v2签名区块，并从其中获取渠道字节
        try (RandomAccessFile raf = new RandomAccessFile(apk, "r");
             FileChannel channel = raf.getChannel()) {
            // try-with-resources closes the channel and the file even when the search throws, and
            // any IOException becomes "".
            return findApkSigningBlock(channel, channelMaxLength);
        } catch (IOException e) {
            LogHelper.d("读取APK签名中ApkSigningBlock区块异常：" + e.getMessage());
            return "";
        }
    }

    private String findApkSigningBlock(FileChannel apk, int channelMaxLength) throws IOException {
        // Find the ZIP End of Central Directory (EOCD) record.
        long eocdCommentLength = getCommentLength(apk);
        //Find the start of ZIP Central Directory.
        long cdStartOffset = findCentralDirStartOffset(apk, eocdCommentLength);
        return findApkSigningBlock(apk, cdStartOffset, channelMaxLength);

    }

    /**
     * 取ZIP End of Central Directory (EOCD) 记录中的注释尾
     */
    private long getCommentLength(FileChannel apk) throws IOException {
        long archiveSize = apk.size();
        if (archiveSize < ZIP_EOCD_REC_MIN_SIZE) {
            LogHelper.d("APK too small for ZIP End of Central Directory (EOCD) record");
            return 0;
        }

        long maxCommentLength = Math.min(archiveSize - ZIP_EOCD_REC_MIN_SIZE,
                UINT16_MAX_VALUE);

        // i is the candidate comment length, tried from 0 upward, so the record closest to the end
        // of the file is checked first.
        for (int i = 0; i <= maxCommentLength; i++) {
            //首先假定注释内容为0个char
            long eocdStartPos = archiveSize - (ZIP_EOCD_REC_MIN_SIZE + i);

            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            apk.position(eocdStartPos);
            apk.read(byteBuffer);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            long eocdStart = byteBuffer.getInt(0);

            // A signature alone is not enough: its comment-length field must equal i, which
            // rejects signature bytes that only occur inside a comment. E.g. for a 1000-byte file
            // with a 10-byte comment, i = 10 finds the signature at 968 and reads 10 from the
            // field at 988.
            if (eocdStart == ZIP_EOCD_REC_SIG) {
                ByteBuffer buffer = ByteBuffer.allocate(2);
                apk.position(eocdStartPos + ZIP_EOCD_COMMENT_LENGTH_FIELD_OFFSET);
                apk.read(buffer);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                int commentLength = buffer.getShort(0) & 0xFFFF;

                if (commentLength == i) {
                    return commentLength;
                }
            }
        }

        LogHelper.d("ZIP End of Central Directory (EOCD) record not found");
        return 0;
    }

    /**
     * 找到zip中央区的起始位置
     */
    private long findCentralDirStartOffset(FileChannel apk, long commentLength)
            throws IOException {
        // ZIP End of Central Directory (EOCD)
        //  Offset     Bytes     Description
        //   0           4    EOCD 标志 (0x06054b50)
        //   4           2    当前磁盘上的编号
        //   6           2    中央目录起始位置的磁盘编号
        //   8           2    中央目录区在当前磁盘上中央目录记录的个数
        //   10          2    中央目录区中央目录记录总数
        //   12          4    中央目录区的大小（字节）
        //   16          4    中央目录开始位置（相对于归档文件的偏移）
        //   20          2    ZIP文件的注释长度
        //    22   (变长)    ZIP文件的注释
        // 中央目录开始位置字段的偏移
        long eocdStartPos = apk.size() - commentLength - 6;

        // Read the EOCD -> start of zip content offset.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        // The position used is size - comment - 22 + 16, the central directory offset field; e.g.
        // a 1000-byte file with no comment has that field at 994.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        apk.position(eocdStartPos);
        apk.read(buffer);

        return buffer.getInt(0);
    }

    private String findApkSigningBlock(FileChannel apk, long cdStartOffset, int channelMaxLength)
            throws IOException {
        // 1. 中央区起始位置之前至少要容纳APK签名区块的最小长度
        if (cdStartOffset < APK_SIG_BLOCK_MIN_SIZE) {
            LogHelper.e("APK too small for APK Signing Block. ZIP Central Directory offset: " + cdStartOffset);
            return "";
        }
        // 2. 读取中央区起始位置之前的24个字节：8个字节的区块大小 + 16个字节的魔数(低位、高位)，
        // 以判定APK签名区块是否存在
        ByteBuffer footer = ByteBuffer.allocate(24);
        // The footer is the last 24 bytes before the central directory: an 8-byte size at index 0,
        // then the two magic halves at 8 and 16. The size is not consulted; channelMaxLength alone
        // fixes the window.
        apk.position(cdStartOffset - footer.capacity());
        apk.read(footer);
        footer.order(ByteOrder.LITTLE_ENDIAN);
        if (footer.getLong(8) != APK_SIG_BLOCK_MAGIC_LO || footer.getLong(16) != APK_SIG_BLOCK_MAGIC_HI) {
            LogHelper.e("No APK Signing Block before ZIP Central Directory");
            return "";
        }
        // Example: cdStartOffset 50000 and channelMaxLength 1024 give 48952, so bytes 48952
        // through 49975, right before the footer, are read. A negative start means the window
        // would begin before the start of the file.
        long apkSigBlockOffset = cdStartOffset - channelMaxLength - footer.capacity();
        if (apkSigBlockOffset < 0) {
            LogHelper.e("APK Signing Block offset out of range: " + apkSigBlockOffset);
            return "";
        }

        // 3. 读取签名区块尾之前channelMaxLength个字节作为渠道信息
        ByteBuffer apkSigBlock = ByteBuffer.allocate(channelMaxLength);
        apk.position(apkSigBlockOffset);
        apk.read(apkSigBlock);
        apkSigBlock.order(ByteOrder.LITTLE_ENDIAN);

        // trim drops leading and trailing characters up to U+0020, including NUL padding; then
        // only the first "wwwq" is removed before the text is parsed as JSON.
        return new String(apkSigBlock.array(), StandardCharsets.UTF_8).trim().replaceFirst("wwwq", "");
    }
}
