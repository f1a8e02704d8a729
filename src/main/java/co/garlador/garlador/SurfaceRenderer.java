/*
 * Supplies the EGL and GLES 2.0 settings for a renderer that draws onto an Android Surface. These
 * are an 8-bit RGB config flagged recordable, a window surface made from the chosen config, one 2D
 * texture, and a shader pair that outputs the texture sampled at interpolated coordinates,
 * unchanged.
 */
package co.garlador.garlador;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLExt;
import android.opengl.GLES20;
import android.view.Surface;

class SurfaceRenderer extends EglRenderer {

    SurfaceRenderer(Surface surface) {
        super(surface);
    }

    /**
     * EGL_RECORDABLE_ANDROID asks for a config usable with surfaces that feed a video encoder; no
     * alpha or depth size is requested.
     */
    @Override int[] getEglConfigAttributes() {
        return new int[] {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
    }

    @Override void onConfigChosen(EGLConfig config) {
        int[] attribs = new int[] {
                EGL14.EGL_NONE
        };
        // The window surface wraps the Surface passed to the constructor. The error check runs
        // immediately, so any failure is tied to this call.
        setEglSurface(EGL14.eglCreateWindowSurface(getEglDisplay(), config, getSurface(),
                attribs, 0));
        checkEglError("eglCreateWindowSurface");
    }

    @Override int getTextureCount() {
        return 1;
    }

    @Override String getVertexShaderSource() {
        return "" +
                "attribute vec4 vPosition;" +
                "attribute vec2 aTexCoordinate;" +
                "varying vec2 vTexCoordinate;" +
                "void main() {" +
                "  gl_Position = vPosition;" +
                "  vTexCoordinate = aTexCoordinate;" +
                "}";
    }

    @Override String getFragmentShaderSource() {
        return "" +
                "precision mediump float;" +
                "varying highp vec2 vTexCoordinate;" +
                "uniform sampler2D uTexture;" +
                "void main() {" +
                "  gl_FragColor = texture2D(uTexture, vTexCoordinate);" +
                "}";
    }

    @Override int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }
}
