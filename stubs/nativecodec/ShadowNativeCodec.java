// Stand-in for the native video codec library native-codec-jni (a hardware decoder): a Robolectric
// shadow of ISurfaceHelper's native methods. It keeps what the plug-in hands the decoder.
package nativecodec;

import android.view.Surface;

import com.htc.surfacehelper.ISurfaceHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;

/**
 * Records in static maps and fields the surface and encode handle passed for each decoder handle
 * and the two callback addresses, and answers the three Get calls with the fixed values 1, 2 and
 * 3, where ISurfaceHelper itself runs native code.
 */
@Implements(ISurfaceHelper.class)
public class ShadowNativeCodec {
    public static final long CREATE_FUNC = 1, ENQUEUE_FUNC = 2, DEQUEUE_FUNC = 3;
    public static final HashMap<Integer, Surface> surfaces = new HashMap<Integer, Surface>();
    public static final HashMap<Integer, Long> encodeHandles = new HashMap<Integer, Long>();
    public static long outputTextureFn, dequeueCallbackFn;

    @Implementation
    protected static void CreateVideoCodec(int handle, Surface surface) {
        surfaces.put(handle, surface);
    }

    @Implementation
    protected static void DestroyVideoCodec(int handle) {
        surfaces.remove(handle);
        encodeHandles.remove(handle);
    }

    @Implementation
    protected long GetCreateVideoCodecFunc() {
        return CREATE_FUNC;
    }

    @Implementation
    protected long GetVideoCodecEnqueueDataFunc() {
        return ENQUEUE_FUNC;
    }

    @Implementation
    protected long GetVideoCodecDequeueDataFunc() {
        return DEQUEUE_FUNC;
    }

    @Implementation
    protected void SetVideoCodecEncodeHandle(int decoderHandle, long encodeHandle) {
        encodeHandles.put(decoderHandle, encodeHandle);
    }

    @Implementation
    protected void SetVideoCodecOutputTextureFn(long intptr) {
        outputTextureFn = intptr;
    }

    @Implementation
    protected void SetVideoCodecDequeueCallbackFn(long intptr) {
        dequeueCallbackFn = intptr;
    }
}
