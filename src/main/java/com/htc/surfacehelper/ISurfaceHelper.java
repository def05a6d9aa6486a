/*
 * Connects a native video codec library to OpenGL textures. For each integer handle,
 * CreateSurfaceTexture creates an external OES texture and wraps it in a SurfaceTexture and a
 * Surface. It hands the Surface to native CreateVideoCodec and records everything in a static map.
 * UpdateSurfaceTexture latches the newest frame into the texture and stores its index and size,
 * the getters read these back by handle, and Java_DestroyVideoCodec tears everything down. The
 * remaining methods pass longs between callers and the native library.
 */
package com.htc.surfacehelper;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.lang.reflect.Field;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class ISurfaceHelper {

	// ---------------------------------------------
	// JNI Block 
	// ---------------------------------------------
    static {
        // Runs once when the class is first loaded; the native methods declared at the bottom need
        // this library loaded before any of them is called.
        System.loadLibrary("native-codec-jni");
    }
    private static final String TAG = "Htc";
    /**
     * Keyed by the caller-supplied handle; a second CreateSurfaceTexture with the same handle
     * replaces the earlier map entry.
     */
    static private HashMap<Integer, VideoDecoder> m_videoDecoders = new HashMap<Integer, VideoDecoder>();
    private static class VideoDecoder {
    	public int m_handle; //Handle Index
        public int m_glTex;
        public Surface m_surface;
        public SurfaceTexture m_surfaceTexture;
        /**
         * Stays false until the first UpdateSurfaceTexture, so callers can tell apart a texture
         * that has no frame yet.
         */
        public boolean m_initialized;
        
        public long m_frameInx;
        public int m_width;
        public int m_height;
    };
    
    private Activity _unityActivity;

	Activity getActivity() {

		if (_unityActivity == null) {
			try {
				Class<?> classtype = Class
						.forName("com.unity3d.player.UnityPlayer");
				Field activityField = classtype
						.getDeclaredField("currentActivity");
				_unityActivity = (Activity) activityField
						.get(classtype);
			} catch (ClassNotFoundException e) {
				Log.e(TAG, "ClassNotFoundException: [com.unity3d.player.UnityPlayer]");
			} catch (IllegalAccessException e) {
				Log.e(TAG, "IllegalAccessException: [com.unity3d.player.UnityPlayer]");
			} catch (NoSuchFieldException e) {
				Log.e(TAG, "NoSuchFieldException: [com.unity3d.player.UnityPlayer]");
			}
		}
		return _unityActivity;
	}

	public void SayHelloFromJava() {
		Log.i(TAG, "SayHelloFromJava()+");
	}
	
	public void SayHelloFromJavaWithLong(long val) {
		Log.i(TAG, "SayHelloFromJavaWithLong()+" + val);
	}
	
	public long SayHelloFromJavaReturnLong() {
		Log.i(TAG, "SayHelloFromJavaReturnLong()+");
		return 987654321;
	}
    
    /**
     * Must run on the thread whose EGL context is current, because the texture is generated in
     * that context. A missing context is only logged, and the remaining steps still run.
     */
    static int CreateSurfaceTexture(int m_handle) {
    	// Get Surface
    	Log.i(TAG, "Create Surface texture");
    	EGLContext ContextShared    = EGL14.eglGetCurrentContext(); //SharedContext
    	EGLDisplay DisplayShared    = EGL14.eglGetCurrentDisplay();
    	EGLSurface DrawSurface      = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
    	EGLSurface ReadSurface      = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
    	if(ContextShared == EGL14.EGL_NO_CONTEXT) {
        	Log.e(TAG, "UnityEGLContext is invalid -> Most probably wrong thread");
        }
    	EGL14.eglMakeCurrent(DisplayShared, DrawSurface, ReadSurface, ContextShared);
    	// Generate Texture
    	int[] textures = new int[1];
    	GLES20.glGenTextures(1, textures, 0);
    	int mtextureID = textures[0];
    	
		Log.d(TAG, "textureid: " + mtextureID);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mtextureID);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		SurfaceTexture surfaceTexture = new SurfaceTexture(mtextureID);
		// Producers that write without giving their own size get 1920x1088 buffers, while the
		// stored width and height stay 0 until UpdateSurfaceTexture supplies values.
		surfaceTexture.setDefaultBufferSize(1920, 1088);
		Surface surface = new Surface(surfaceTexture);

		Log.d(TAG, "textureid: " + mtextureID);
		// Unbinding leaves no external texture bound on the caller's context after setup.
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
		// Pass "surface" down into VideoCodec
		// Trigger Create Decoder			
	    CreateVideoCodec(m_handle, surface);
    	// The map entry is added only after CreateVideoCodec returns, so the getters can use this
    	// handle from then on.
    	final VideoDecoder decoder = new VideoDecoder();
    	decoder.m_handle = m_handle;
    	decoder.m_glTex = mtextureID;
    	decoder.m_surface = surface;
    	decoder.m_surfaceTexture = surfaceTexture;
    	decoder.m_initialized = false;
    	decoder.m_frameInx = 0;
    	decoder.m_width = 0;
    	decoder.m_height = 0;

        m_videoDecoders.put( m_handle, decoder );

    	return mtextureID;
    }
    
    /**
     * updateTexImage needs the GL context that owns the texture to be current on this thread, and
     * the handle must already be in the map. The frame index and size are stored exactly as the
     * caller passes them.
     */
    static void UpdateSurfaceTexture(int m_handle, long frameInx, int width, int height) {
    	final VideoDecoder decoder = m_videoDecoders.get(m_handle);
    	decoder.m_surfaceTexture.updateTexImage();
    	
    	decoder.m_frameInx = frameInx;
    	decoder.m_width = width;
    	decoder.m_height = height;
        
    	decoder.m_initialized = true;
    }
    
    /**
     * Returns the same texture name that CreateSurfaceTexture returned for this handle.
     */
    public int GetSurfaceTexture(int m_handle) {
    	final VideoDecoder decoder = m_videoDecoders.get(m_handle);
    	return decoder.m_glTex;
    }
    
    int GetSurfaceTextureWidth(int codec) {
    	return m_videoDecoders.get(codec).m_width;
    }
    
    int GetSurfaceTextureHeight(int codec) {
    	return m_videoDecoders.get(codec).m_height;
    }
    
    /**
     * True once UpdateSurfaceTexture has latched at least one frame for this handle.
     */
    boolean GetSurfaceTextureStatus(int codec) {
    	return m_videoDecoders.get(codec).m_initialized;
    }
    
    /**
     * The native codec, which was given the Surface, is destroyed first. Then the Surface and
     * SurfaceTexture are released, and the GL texture is deleted last, which needs its owning
     * context current on this thread.
     */
    public void Java_DestroyVideoCodec(int m_handle) {
    	// Get Reference
    	final VideoDecoder decoder = m_videoDecoders.get(m_handle);
    	
    	// Call JNI
    	DestroyVideoCodec(m_handle);
    	decoder.m_surface.release();
    	decoder.m_surfaceTexture.release();
    	m_videoDecoders.remove(m_handle);
    	
    	// Delete GL Texture
    	int[] ppTex = new int[1];
    	ppTex[0] = decoder.m_glTex;
    	GLES20.glDeleteTextures(1, ppTex, 0);
    }
    
    /**
     * This getter and the two below return the native method's long unchanged.
     */
    public long Java_GetCreateVideoCodecFunc() {
    	return GetCreateVideoCodecFunc();
    }
    
    public long Java_GetVideoCodecDequeueDataFunc() {
    	return GetVideoCodecDequeueDataFunc();
    }
    
    public long Java_GetVideoCodecEnqueueDataFunc() {
    	return GetVideoCodecEnqueueDataFunc();
    }
    
    /**
     * Logs the values, then passes them unchanged to the native setter; the two setters below do
     * the same with a single long.
     */
    public void Java_SetVideoCodecEncodeHandle( int decoderHandle, long encodeHandle ) {
    	Log.v(TAG, "Java_SetVideoCodecEncodeHandle() decoderHandle: " + decoderHandle + ", encodeHandle: " + encodeHandle);
    	SetVideoCodecEncodeHandle( decoderHandle, encodeHandle );
    }
    
    public void Java_SetVideoCodecOutputTextureFn( long intptr ) {
    	Log.v(TAG, "Java_SetVideoCodecOutputTextureFn() Intptr: " + intptr);
    	SetVideoCodecOutputTextureFn( intptr );
    }
    
    public void Java_SetVideoCodecDequeueCallbackFn( long intptr ) {
    	Log.v(TAG, "Java_SetVideoCodecDequeueCallbackFn() Intptr: " + intptr);
    	SetVideoCodecDequeueCallbackFn( intptr );
    }
    
    public native long GetCreateVideoCodecFunc();
    public native long GetVideoCodecEnqueueDataFunc();
    public native long GetVideoCodecDequeueDataFunc();
    public native void SetVideoCodecEncodeHandle( int decoderHandle, long encodeHandle );
    
    public native void SetVideoCodecDequeueCallbackFn( long intptr );
    public native void SetVideoCodecOutputTextureFn( long intptr );
    
    /**
     * Static natives keyed by the same handle as the decoder map; in this class they are called
     * only from CreateSurfaceTexture and Java_DestroyVideoCodec.
     */
    public  static native void CreateVideoCodec(int m_handle, Surface surface);
    public static native void DestroyVideoCodec(int m_handle);
}
