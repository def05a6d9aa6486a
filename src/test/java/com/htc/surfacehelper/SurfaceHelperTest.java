/*
 * Checks ISurfaceHelper against the ShadowNativeCodec shadow. One test follows a texture for a
 * decoder handle through create, update, destroy and create again. The other test checks that
 * codec entry points and pointers pass between the plug-in and the shadow. The shadow's maps and
 * fields are static, so their contents outlast each test.
 */
package com.htc.surfacehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.Surface;

import nativecodec.ShadowNativeCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurfaceHelperTest {
    private final ISurfaceHelper helper = new ISurfaceHelper();

    @Test
    public void decoderSurfaceBecomesATextureThatUpdatesAndIsDestroyed() {
        int texture = ISurfaceHelper.CreateSurfaceTexture(11);
        // The surface handed to the codec for handle 11 is taken from the shadow, to check its
        // validity after destroy.
        Surface surface = ShadowNativeCodec.surfaces.get(11);
        assertTrue(surface.isValid());
        assertEquals(texture, helper.GetSurfaceTexture(11));
        assertEquals(0, helper.GetSurfaceTextureWidth(11));
        assertEquals(0, helper.GetSurfaceTextureHeight(11));
        // Before any update, a texture reports size 0x0 and status false.
        assertFalse(helper.GetSurfaceTextureStatus(11));
        ISurfaceHelper.UpdateSurfaceTexture(11, 1, 1280, 720);
        assertEquals(1280, helper.GetSurfaceTextureWidth(11));
        assertEquals(720, helper.GetSurfaceTextureHeight(11));
        assertTrue(helper.GetSurfaceTextureStatus(11));
        helper.Java_DestroyVideoCodec(11);
        assertFalse(ShadowNativeCodec.surfaces.containsKey(11));
        // Destroy both removes the handle from the shadow and releases its surface.
        assertFalse(surface.isValid());
        // After destroy, the handle is unknown, and looking up its texture throws
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> helper.GetSurfaceTexture(11));
        int again = ISurfaceHelper.CreateSurfaceTexture(11);
        assertNotEquals(texture, again);
        assertEquals(again, helper.GetSurfaceTexture(11));
        // A recreated handle starts again without an update, so its status is false.
        assertFalse(helper.GetSurfaceTextureStatus(11));
        // Handle 11 is destroyed again so it is not left in the shadow's static map.
        helper.Java_DestroyVideoCodec(11);
    }

    @Test
    public void codecEntryPointsAndCallbacksAreHandedOver() {
        // These values are the shadow's fixed constants, so equality shows they are passed
        // straight through.
        assertEquals(ShadowNativeCodec.CREATE_FUNC, helper.Java_GetCreateVideoCodecFunc());
        assertEquals(ShadowNativeCodec.ENQUEUE_FUNC, helper.Java_GetVideoCodecEnqueueDataFunc());
        assertEquals(ShadowNativeCodec.DEQUEUE_FUNC, helper.Java_GetVideoCodecDequeueDataFunc());
        helper.Java_SetVideoCodecEncodeHandle(12, 77L);
        helper.Java_SetVideoCodecOutputTextureFn(0x100L);
        helper.Java_SetVideoCodecDequeueCallbackFn(0x200L);
        assertEquals(Long.valueOf(77L), ShadowNativeCodec.encodeHandles.get(12));
        assertEquals(0x100L, ShadowNativeCodec.outputTextureFn);
        assertEquals(0x200L, ShadowNativeCodec.dequeueCallbackFn);
        // This value is asserted as it stands, with no shadow method behind it in this test.
        assertEquals(987654321L, helper.SayHelloFromJavaReturnLong());
    }
}
