/*
 * Checks that ChannelReader gets back channel text written into an APK by pointing the Activity's
 * sourceDir at small zips built in a temporary folder. zip() builds either a plain zip whose
 * META-INF/sdk_package.properties holds the text, or one with an extra block inserted before the
 * central directory that ends with the text. setUp registers the Activity with ApplicationWrapper
 * and selects the plain zip before every test. One test calls the private getChannelContent by
 * reflection to parse several texts in a row.
 */
package com.ixtalor.core.channel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ixtalor.core.provider.ApplicationWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelReaderTest {
    /**
     * A 60-byte JSON text with all three channel fields; the tests expect it back unchanged.
     */
    private static final String CHANNEL = "{\"promote_id\":\"12\",\"promote_account\":\"ch_a\",\"version\":\"1.0\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        ApplicationWrapper.register(activity);
        // Whichever test reads first, the cached channel comes from this APK.
        useApk(zip(CHANNEL, false));
    }

    @Test
    public void getChannelReadsTheChannelThePackerWroteIntoTheApk() {
        // Reads the plain zip chosen in setUp and checks each field of CHANNEL.
        Channel channel = ChannelReader.with().getChannel();
        assertEquals("12", channel.getPromoteId());
        assertEquals("ch_a", channel.getPromoteAccount());
        assertEquals("1.0", channel.getVersion());
    }

    @Test
    public void signingBlockTailHoldsTheChannel() throws Exception {
        // Read with a length of 1024, the same number of bytes zip() reserves, the block zip gives
        // back the whole text; a zip with no block gives an empty string.
        assertEquals(CHANNEL, ChannelReader.with().getV2SignChannelInfo(zip(CHANNEL, true), 1024));
        assertEquals("", ChannelReader.with().getV2SignChannelInfo(zip(CHANNEL, false), 1024));
    }

    @Test
    public void metaInfFileIsFoundByTheZipScan() {
        // Both lookups return CHANNEL from the plain zip's META-INF entry, one through
        // CHANNEL_FILE_NAME and one through the name given outright.
        assertEquals(CHANNEL, ChannelReader.getSignDirFileContent(ChannelReader.CHANNEL_FILE_NAME));
        assertEquals(CHANNEL, ChannelReader.getMetaInfDirFileContent("sdk_package.properties"));
    }

    @Test
    public void textThatIsNotAChannelGivesAnEmptyChannel() throws Exception {
        // It is private, so reflection is used; each pass of the loop switches the APK before
        // calling it.
        Method read = ChannelReader.class.getDeclaredMethod("getChannelContent");
        read.setAccessible(true);
        ChannelReader reader = ChannelReader.with();
        // Neither a key=value line nor JSON holding only promote_id yields a channel. Both leave
        // promote id and version empty, even though the second text holds promote_id 12.
        for (String text : new String[]{"promote_id=12", "{\"promote_id\":\"12\"}"}) {
            useApk(zip(text, false));
            Channel channel = (Channel) read.invoke(reader);
            assertEquals("", channel.getPromoteId());
            assertEquals("", channel.getVersion());
        }
    }

    /**
     * Each call replaces the APK path that ApplicationInfo reports for this Activity.
     */
    private void useApk(File apk) {
        activity.getApplicationInfo().sourceDir = apk.getPath();
    }

    /**
     * A zip holding META-INF/sdk_package.properties, or, with signed, only an APK signing block
     * whose tail is the text.
     */
    private File zip(String text, boolean signed) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // The block variant puts its text in an entry outside META-INF, so only the block can
            // supply it.
            out.putNextEntry(new ZipEntry(signed ? "classes.dex" : "META-INF/sdk_package.properties"));
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        byte[] data = bytes.toByteArray();
        if (signed) {
            // With no zip comment, the central directory offset is the int 6 bytes before the end
            // of the end-of-central-directory record.
            ByteBuffer eocd = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            int cdOffset = eocd.getInt(data.length - 6);
            byte[] payload = text.getBytes(StandardCharsets.UTF_8);
            // The block is 1048 bytes. The text sits right-aligned at the end of the first 1024
            // bytes, zero-padded in front; for the 60-byte CHANNEL it starts at 964. Three longs
            // follow: 1024 + 16 = 1040, then two fixed values.
            ByteBuffer block = ByteBuffer.allocate(1024 + 24).order(ByteOrder.LITTLE_ENDIAN);
            block.position(1024 - payload.length);
            block.put(payload).putLong(1024 + 16).putLong(2334950737559900225L).putLong(3617552046287187010L);
            ByteBuffer apk = ByteBuffer.allocate(data.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
            // The block goes between the entries and the central directory, which moves the
            // directory and the end record 1048 bytes later.
            apk.put(data, 0, cdOffset).put(block.array()).put(data, cdOffset, data.length - cdOffset);
            // The stored offset has to move by the same amount, or readers would look for the
            // central directory inside the block.
            apk.putInt(apk.capacity() - 6, cdOffset + block.capacity());
            data = apk.array();
        }
        // Each call creates a new file that the TemporaryFolder rule deletes after the test.
        File file = folder.newFile();
        Files.write(file.toPath(), data);
        return file;
    }
}
