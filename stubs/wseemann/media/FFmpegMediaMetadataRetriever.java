// Stand-in for FFmpegMediaMetadataRetriever, whose served library is native Android code that
// cannot load under Robolectric. It hands on to JCodec (pure Java) for frames, through FrameGrab.
package wseemann.media;

import android.graphics.Bitmap;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.JCodecUtil;
import org.jcodec.scale.AWTUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class FFmpegMediaMetadataRetriever {
    public static final int OPTION_CLOSEST = 3;

    private File file;

    /** As the library does, throws IllegalArgumentException where the file is no video it can open. */
    public void setDataSource(String path) throws IllegalArgumentException {
        file = new File(path);
        try {
            if (JCodecUtil.detectFormat(file) != null) {
                return;
            }
        } catch (IOException e) {
            // An unreadable file fails as an unknown one does.
        }
        throw new IllegalArgumentException("setDataSource failed: " + path);
    }

    /** The frame nearest timeUs microseconds, or null where the file has none or can't be decoded. */
    public Bitmap getFrameAtTime(long timeUs, int option) {
        try {
            BufferedImage image = AWTUtil.toBufferedImage(FrameGrab.getFrameAtSec(file, timeUs / 1e6));
            int width = image.getWidth(), height = image.getHeight();
            return Bitmap.createBitmap(image.getRGB(0, 0, width, height, null, 0, width), width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }

    public void release() {
        file = null;
    }
}
