/*
 * Draws a bitmap onto a full-screen quad with OpenGL ES 2.0 through EGL. Subclasses supply the
 * shaders, texture target, texture count, config attributes and the EGL surface. The constructor
 * runs setup only for a non-null Surface. setup first makes an EGL context current, then builds
 * buffers, program, textures and attribute handles, since every GL call needs a current context.
 * drawFrame uploads into texture 0, binds the quad's attributes, draws six indices as two
 * triangles and, for a non-negative timestamp, stamps and swaps the surface; release tears the EGL
 * state down.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.Surface;

import androidx.annotation.NonNull;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

abstract class EglRenderer {
	// Number of coordinates per vertex in vertices
	private static int coordsPerVertex = 3;
	// We use a predetermined set of vertices that make up a square that fills the screen so we can
	// draw our textures onto it.
	private static final float[] vertices = {
		-1.0f, 1.0f, 0.0f,
		-1.0f, -1.0f, 0.0f,
		1.0f, -1.0f, 0.0f,
		1.0f, 1.0f, 0.0f
	};

	/**
	 * Each pair belongs to the vertex at the same index, so vertex (-1, 1) samples texture (0, 0)
	 * and vertex (1, -1) samples (1, 1).
	 */
	private static final float[] texCoords = {
		0.0f, 0.0f,
		0.0f, 1.0f,
		1.0f, 1.0f,
		1.0f, 0.0f
	};

	/**
	 * Byte distance between consecutive vertices: 3 floats times 4 bytes gives 12.
	 */
	private static int vertexStride = coordsPerVertex * 4; // 4 bytes per float
	private Surface surface;

	/**
	 * These start at the EGL sentinels, which release compares against before tearing anything
	 * down.
	 */
	private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
	private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;

	/**
	 * Two triangles, 0-1-2 and 0-2-3, that share the diagonal from vertex 0 to vertex 2 and
	 * together cover the whole quad.
	 */
	private short[] indices = {0, 1, 2, 0, 2, 3};

	private ShortBuffer indexBuffer;

	/**
	 * Sized from getTextureCount in setup. Index 0 is the only texture presentFrame draws from.
	 */
	private int[] textures;
	/**
	 * Becomes 0 when linking fails, and setupHandles then refuses to run.
	 */
	private int program;
	private int positionHandle;
	private int textureCoordinateHandle;
	private int textureUniformHandle;

	/**
	 * With a null surface nothing is set up, and every handle and buffer keeps its default value.
	 */
	EglRenderer(Surface surface) {
		if (surface != null) {
			this.surface = surface;
			setup();
		}
	}

	void setup() {
		// The id array must exist before setupTextures fills it with glGenTextures.
		textures = new int[getTextureCount()];
		initEgl();
		// The program is created only after initEgl, because it needs the context that initEgl
		// makes current.
		this.program = GLES20.glCreateProgram();
		checkGlError("glCreateProgram");

		initBuffers();
		createProgram();
		setupTextures();
		setupHandles();
	}

	private void initEgl() {
		this.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		if (this.eglDisplay == EGL14.EGL_NO_DISPLAY) {
			throw new RuntimeException("unable to get EGL14 display");
		}

		int[] version = new int[2];
		// EGL writes the major version into version[0] and the minor into version[1].
		if (!EGL14.eglInitialize(this.eglDisplay, version, 0, version, 1)) {
			this.eglDisplay = null;
			throw new RuntimeException("unable to initialize EGL14");
		}

		int[] attribs = getEglConfigAttributes();
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		// Only one config is requested; a zero numConfigs means no config matched the subclass's
		// attributes.
		if (!EGL14.eglChooseConfig(this.eglDisplay, attribs, 0, configs, 0, configs.length, numConfigs, 0)
				|| numConfigs[0] < 1) {
			throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
		}

		// Asks for an ES 2 context, to match the GLES20 calls used throughout.
		int[] attrib_list = {
			EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
			EGL14.EGL_NONE
		};
		this.eglContext = EGL14.eglCreateContext(this.eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, attrib_list, 0);
		checkEglError("eglCreateContext");
		if (this.eglContext == null) {
			throw new RuntimeException("null context");
		}

		// The subclass must create the surface here with setEglSurface. Otherwise the check below
		// throws, as eglMakeCurrent would bind no surface.
		onConfigChosen(configs[0]);

		if (this.eglSurface == null || this.eglSurface == EGL14.EGL_NO_SURFACE) {
			throw new RuntimeException("surface was null");
		}
		EGL14.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext);
		checkEglError("eglMakeCurrent");
	}

	/**
	 * EGL binds a context to one thread at a time, so this binds the stored context and surface to
	 * the calling thread.
	 */
	public void makeCurrent(){
		EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
		checkEglError("eglMakeCurrent");
	}

	abstract void onConfigChosen(EGLConfig config);

	abstract String getVertexShaderSource();

	abstract String getFragmentShaderSource();

	/**
	 * Zero makes setupTextures skip texture creation entirely.
	 */
	abstract int getTextureCount();

	abstract int getTextureTarget();

	/**
	 * Passed straight to eglChooseConfig, so the array must end with EGL14.EGL_NONE.
	 */
	abstract int[] getEglConfigAttributes();

	/**
	 * The matrix is uploaded only when both a uniform handle other than -1 and a matrix are
	 * given. drawFrame passes neither.
	 */
	private boolean drawFrameWithMatrix(Bitmap bitmap, long timestampNanos, int matrixHandle, float[] matrix) {
		// glUniform calls below apply to the program in use, so it must be bound first.
		GLES20.glUseProgram(getProgram());
		checkGlError("draw - glUseProgram");

		// With a null bitmap, whatever texture 0 already holds is drawn again.
		if (bitmap != null) uploadBitmap(bitmap, true);

		// Clear the color buffer so we can draw our texture onto it.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		checkGlError("Draw bitmap - glClear");

		// enable position handle
		GLES20.glEnableVertexAttribArray(getPositionHandle());
		checkGlError("Draw bitmap - glEnableVertexAttribArray - positionHandle");

		// positionHandle - position
		// coordsPerVertex - number of coordinates per vertex
		// GL_FLOAT - data type
		// GL_FALSE - fixed-point data values should not be normalized
		// vertexStride - stride. Zero means tightly packed.
		// vertexBuffer - the vertexBuffer for the vertices
		GLES20.glVertexAttribPointer(getPositionHandle(), coordsPerVertex,
			GLES20.GL_FLOAT, false,
			vertexStride, getVertexBuffer());
		checkGlError("glVertexAttribPointer - positionHandle");

		GLES20.glEnableVertexAttribArray(getTextureCoordinateHandle());
		checkGlError("glEnableVertexAttribArray - textureCoordinateHandle");

		// Prepare the texture coordinates
		GLES20.glVertexAttribPointer(getTextureCoordinateHandle(), 2,
			GLES20.GL_FLOAT, false,
			0, getTextureBuffer());
		checkGlError("glVertexAttribPointer - textureCoordinateHandle");

		// Set the sampler texture unit to our frame texture
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		checkGlError("glActiveTexture");
		// Points the sampler at unit 0, the unit activated just above.
		GLES20.glUniform1i(getTextureUniformHandle(), 0);
		checkGlError("glUniform1i");

		if (matrixHandle != -1 && matrix != null) {
			GLES20.glUniformMatrix4fv(matrixHandle, 1, false, matrix, 0);
			checkGlError("glUniformMatrix4fv - stMatrix");
		}

		final boolean result = presentFrame(timestampNanos);

		// Reset state
		GLES20.glDisableVertexAttribArray(getPositionHandle());
		checkGlError("glDisableVertexAttribArray - positionHandle");
		GLES20.glDisableVertexAttribArray(getTextureCoordinateHandle());
		checkGlError("glDisableVertexAttribArray - textureCoordinateHandle");

		return result;
	}

	/**
	 * A timestamp of -1 draws into the back buffer but skips eglPresentationTimeANDROID and
	 * eglSwapBuffers, and still returns true.
	 */
	boolean drawFrame(Bitmap bitmap, long timestampNanos) {
		return drawFrameWithMatrix(bitmap, timestampNanos, -1, null);
	}

	void uploadBitmap(@NonNull Bitmap bitmap, boolean includePromoter) {
		// true writes textures[0], which drawing reads; false writes textures[1], so it needs a
		// texture count of at least 2.
		GLES20.glBindTexture(getTextureTarget(), textures[includePromoter ? 0 : 1]);
		checkGlError("glBindTexture - frame");
		// Level 0 with border 0. The texture's size and format come from the bitmap on each call.
		GLUtils.texImage2D(getTextureTarget(), 0, bitmap, 0);
		checkGlError("Draw bitmap - texImage2D");
	}

	private boolean presentFrame(long timestampNanos) {
		GLES20.glBindTexture(getTextureTarget(), getTextures()[0]);
		checkGlError("glBindTexture - drawTexture");

		GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
		checkGlError("glDrawElements");

		boolean success = true;
		// For example, timestamp 0 or more sets the presentation time and then swaps. The swap is
		// still tried after a failed timestamp, and either failure makes the result false.
		if (timestampNanos > -1) {
			if (!EGLExt.eglPresentationTimeANDROID(getEglDisplay(), getEglSurface(), timestampNanos)) {
				Logger.debug("Failed to set timestamp: %d", timestampNanos);
				checkEglError("eglPresentationTimeANDROID");
				success = false;
			}

			if (!EGL14.eglSwapBuffers(getEglDisplay(), getEglSurface())) {
				Logger.logDebug("Failed to swap buffers");
				checkEglError("eglSwapBuffers");
				success = false;
			}
		}

		// Unbinding leaves texture 0 of the target bound for any later GL use.
		GLES20.glBindTexture(getTextureTarget(), 0);
		checkGlError("glBindTexture - reset");

		return success;
	}

	/**
	 * GL reads these from native memory, so each buffer is direct and in native byte order. Each
	 * position is reset to 0 because put advances it and GL reads from the current position.
	 */
	private void initBuffers() {
		// 8 texture floats times 4 bytes gives 32 bytes.
		ByteBuffer texBuffer = ByteBuffer.allocateDirect(texCoords.length * 4);
		texBuffer.order(ByteOrder.nativeOrder());
		textureBuffer = texBuffer.asFloatBuffer();
		textureBuffer.put(texCoords);
		((Buffer) textureBuffer).position(0);

		// Initialize vertex byte buffer for shape coordinates
		ByteBuffer bb = ByteBuffer.allocateDirect(
			// (number of coordinate values * 4 bytes per float)
			vertices.length * 4);
		// use the device hardware's native byte order
		bb.order(ByteOrder.nativeOrder());
		// create a floating point buffer from the ByteBuffer
		vertexBuffer = bb.asFloatBuffer();
		// add the coordinates to the FloatBuffer
		vertexBuffer.put(vertices);
		// set the buffer to read the first coordinate
		((Buffer) vertexBuffer).position(0);

		// initialize byte buffer for the draw list
		ByteBuffer dlb = ByteBuffer.allocateDirect(
			// (# of coordinate values * 2 bytes per short)
			indices.length * 2);
		dlb.order(ByteOrder.nativeOrder());
		// 6 indices times 2 bytes gives a 12-byte buffer, read as GL_UNSIGNED_SHORT in
		// presentFrame.
		indexBuffer = dlb.asShortBuffer();
		indexBuffer.put(indices);
		((Buffer) indexBuffer).position(0);
	}

	private void createProgram() {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShaderSource());
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShaderSource());

		// add the vertex shader to program
		GLES20.glAttachShader(getProgram(), vertexShader);
		checkGlError("Setup buffers - glAttachShader - vertexShader");

		// add the fragment shader to program
		GLES20.glAttachShader(getProgram(), fragmentShader);
		checkGlError("Setup buffers - glAttachShader - fragmentShader");

		GLES20.glLinkProgram(getProgram());
		checkGlError("Setup buffers - glLinkProgram");

		int[] linkStatus = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
		// On a failed link the program is deleted and the field zeroed, so the next step,
		// setupHandles, throws IllegalStateException.
		if (linkStatus[0] != GLES20.GL_TRUE) {
			Logger.debug("Could not link program: \n%s", GLES20.glGetProgramInfoLog(program));
			GLES20.glDeleteProgram(program);
			program = 0;
		}
	}

	void setupHandles() {
		if (getProgram() == 0) {
			throw new IllegalStateException("Invalid program, can't get handles");
		}

		// The subclass shaders must declare vPosition, uTexture and aTexCoordinate; GL returns -1
		// for a name it cannot find.
		positionHandle = GLES20.glGetAttribLocation(getProgram(), "vPosition");
		checkGlError("Setup textures - glGetAttribLocation - positionHandle");
		textureUniformHandle = GLES20.glGetUniformLocation(getProgram(), "uTexture");
		checkGlError("Setup textures - glGetAttribLocation - textureHandle");
		textureCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTexCoordinate");
		checkGlError("Setup textures - glGetAttribLocation - textureCoordinateHandle");
	}

	private void setupTextures() {
		if (getTextureCount() < 1) return;

		GLES20.glGenTextures(getTextureCount(), getTextures(), 0);
		checkGlError("Setup textures - glGenTextures");

		for (int i = 0; i < getTextureCount(); i++) {
			// Bind the texture handle to the texture target.
			GLES20.glBindTexture(getTextureTarget(), getTextures()[i]);
			checkGlError("Setup textures - glBindTexture");

			// Configure min/mag filtering, i.e. what scaling method do we use if what we're rendering
			// is smaller or larger than the source image.
			GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			checkGlError("Setup textures - glTexParameterf - 1");
			GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			checkGlError("Setup textures - glTexParameterf - 2");
			// ES 2.0 needs clamp-to-edge wrapping to sample textures whose sides are not powers of
			// two.
			GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			checkGlError("Setup textures - glTexParameterf - 3");
			GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			checkGlError("Setup textures - glTexParameterf - 4");
		}

		GLES20.glBindTexture(getTextureTarget(), 0);
		checkGlError("glBindTexture - reset");
	}

	void release() {
		if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
			// Surface and context are destroyed before eglTerminate, and eglReleaseThread unbinds
			// the calling thread's context.
			EGL14.eglDestroySurface(eglDisplay, eglSurface);
			EGL14.eglDestroyContext(eglDisplay, eglContext);
			EGL14.eglReleaseThread();
			EGL14.eglTerminate(eglDisplay);
		}

		// Resetting to the sentinels makes the EGL block a no-op on a later call.
		eglDisplay = EGL14.EGL_NO_DISPLAY;
		eglContext = EGL14.EGL_NO_CONTEXT;
		eglSurface = EGL14.EGL_NO_SURFACE;

		surface.release();
		surface = null;
	}

	static void checkEglError(String opName) {
		// When logging is off the error is never read. GL and EGL keep it queued, so a later check
		// may report it under another operation name.
		if(!Logger.isEnabled()) return;

		int error = EGL14.eglGetError();
		if (error != EGL14.EGL_SUCCESS) {
			Logger.warn("%s: EGL error: 0x%x", opName, error);
		}
	}

	static void checkGlError(String opName) {
		if(!Logger.isEnabled()) return;

		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			Logger.warn("%s: GLES20 error: 0x%x", opName, error);
		}
	}

	private static int loadShader(int type, String shaderCode) {
		int shader = GLES20.glCreateShader(type);
		checkGlError("glCreateShader");

		GLES20.glShaderSource(shader, shaderCode);
		checkGlError("glShaderSource");

		GLES20.glCompileShader(shader);
		checkGlError("glCompileShader");

		// glCreateShader returns 0 on failure; compile status itself is not queried.
		if (shader == 0) {
			throw new RuntimeException("Unable to load shader");
		}

		return shader;
	}

	Surface getSurface() {
		return surface;
	}

	private int getPositionHandle() {
		return positionHandle;
	}

	private FloatBuffer getVertexBuffer() {
		return vertexBuffer;
	}

	private int getTextureCoordinateHandle() {
		return textureCoordinateHandle;
	}

	private FloatBuffer getTextureBuffer() {
		return textureBuffer;
	}

	private int getTextureUniformHandle() {
		return textureUniformHandle;
	}

	/**
	 * Returns the internal array itself, so changes made by a caller alter the ids this renderer
	 * binds.
	 */
	int[] getTextures() {
		return textures;
	}

	EGLSurface getEglSurface() {
		return eglSurface;
	}

	/**
	 * Must be called from onConfigChosen, before initEgl checks the surface and binds it.
	 */
	void setEglSurface(EGLSurface eglSurface) {
		this.eglSurface = eglSurface;
	}

	EGLDisplay getEglDisplay() {
		return eglDisplay;
	}

	int getProgram() {
		return program;
	}
}
