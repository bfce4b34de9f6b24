/*
 * Reads a whole stream as UTF-8 text and trims it. A null stream is logged and yields an empty
 * string.
 */
package com.ixtalor.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileHelper {

    /**
     * 读取流中的文本内容, 流为空时返回""
     */
    public static String readFileContent(String name, InputStream in) throws IOException {
        if (in == null) {
            LogHelper.d("未找到文件：" + name);
            return "";
        }
        // try-with-resources closes the caller's stream, even when a read fails.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = input.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            // Decoding happens once, after all bytes are in, so a multibyte character split across
            // two 1024-byte reads stays intact. trim drops a trailing newline.
            return out.toString(StandardCharsets.UTF_8.name()).trim();
        }
    }
}
