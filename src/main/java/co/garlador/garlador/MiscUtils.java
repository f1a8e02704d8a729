/*
 * Gives the rest of the package shared helpers for on-disk storage, link checks, JSON setup and
 * background threads. Recording data lives under a "Garlador" folder in the app's files directory,
 * in one subfolder per recording named by the MD5 of its identifier. Each recording folder holds a
 * recordingState.json and an optional Frames folder, which deleteCompletedRecordings reads to
 * decide what to remove. Copies of files, fallback images and assets are streamed through
 * copyStreamToFile, which closes the input stream itself. The Gson instance is built once and
 * cached in a static field, so every later createGson call returns the first instance.
 */
package co.garlador.garlador;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared utilities for files, links, serialization and handlers.
 */
final class MiscUtils {
    /**
     * Cached by createGson on its first call and never rebuilt; the arguments of later calls have
     * no effect.
     */
    private static Gson gson;
    /**
     * Filled once in the static block; isTrustedLink looks the URI host up here with an exact,
     * case-sensitive match.
     */
    private static final Set<String> trustedHosts = new HashSet<>();
    /**
     * Used with find(), so any run of eight characters from this class anywhere in the value
     * counts, not only a value of exactly eight.
     */
    private static final Pattern idPattern = Pattern.compile("[a-zA-Z0-9-_]{8}");
    /**
     * Matches an empty query, only utm_source, only utm_medium, or utm_source then utm_medium
     * joined by "&"; any other order or key fails.
     */
    private static final Pattern utmPattern = Pattern.compile("^(utm_source=[^&]*)?&?(utm_medium=[^&]*)?$");

    static {
        trustedHosts.add("shortlinks.example");
        trustedHosts.add("gamelinks.example");
    }

    /**
     * Every caller gets the same private preferences file, so keys written here are shared across
     * the package.
     */
    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("garlador-shared-preferences", Context.MODE_PRIVATE);
    }

    /**
     * Each character is drawn from a 64-symbol alphabet with SecureRandom, for example length 4
     * gives something like "aZ-9"; length 0 gives "" and a negative length throws
     * NegativeArraySizeException from the array allocation.
     */
    public static String randomString(int length) {
        Random generator = new SecureRandom();
        char[] characters = new char[length];
        String base64chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_";
        for (int i = 0; i < characters.length; ++i) {
            characters[i] = base64chars.charAt(generator.nextInt(base64chars.length()));
        }
        return new String(characters);
    }

    /**
     * The date is built from HawkAuthenticator.getServerTimeMillis, so timestampNow follows that
     * value.
     */
    public static Date currentDate() {
        return new Date(HawkAuthenticator.getServerTimeMillis());
    }

    public static String timestampNow() {
        return formatDate(currentDate());
    }

    /**
     * Null in gives null out; otherwise a new DateFormatter is created for each call.
     */
    @Nullable
    public static String formatDate(@Nullable Date date) {
        if (date == null)
            return null;
        return new DateFormatter().format(date);
    }

    /**
     * The delimiter goes only between elements: ["a","b","c"] with "," gives "a,b,c", and a null
     * or empty list gives "".
     */
    @NonNull
    public static String join(@Nullable List<String> list, @NonNull String delim) {
        if (list == null)
            return "";

        String loopDelim = "";
        StringBuilder builder = new StringBuilder();
        for (String s : list) {
            builder.append(loopDelim);
            builder.append(s);
            loopDelim = delim;
        }
        return builder.toString();
    }

    /**
     * The digest is read as a positive BigInteger (signum 1) and printed with "%032X", so the
     * result is always 32 uppercase hex digits with leading zeros kept.
     */
    public static String md5(String s) {
        try {
            byte[] bytesOfMessage = s.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] thedigest = md.digest(bytesOfMessage);
            return String.format("%032X", new BigInteger(1, thedigest));
        } catch (UnsupportedEncodingException e) {
            // The universe has failed us.
            return "0xdeafbeef THIS CANT HAPPEN BUT JAVA SUCKS!";
        } catch (NoSuchAlgorithmException e) {
            // The universe has failed us.
            return "0xdeafbeef THIS CANT HAPPEN BUT JAVA SUCKS!";
        }

    }

    /**
     * mkdirs runs on every call and its result is ignored, so the returned path may not exist if
     * creation failed.
     */
    public static File baseDir(Context context) {
        File result = new File(context.getFilesDir(), "Garlador");
        result.mkdirs();
        return result;
    }

    /**
     * Creates the recording folder; peekDir gives the same path without creating it.
     */
    public static File dirFor(Context context, String identifier) {
        return resolveDir(context, identifier, true);
    }

    public static File peekDir(Context context, String identifier) {
        return resolveDir(context, identifier, false);
    }

    /**
     * Hashing the identifier gives every recording a fixed-length 32-character folder name
     * whatever characters the identifier holds.
     */
    private static File resolveDir(Context context, String identifier, boolean eagerCreate) {
        File base = baseDir(context);
        String dirname = md5(identifier);
        File result = new File(base, dirname);
        if (eagerCreate)
            result.mkdirs();
        return result;
    }

    /**
     * Neither the recording folder nor its Frames folder is created here, so the result may point
     * to nothing; framesDir creates the Frames folder.
     */
    public static File framesDirFor(Context context, String identifier) {
        return resolveFramesDir(resolveDir(context, identifier, false), false);
    }

    public static File framesDir(File recordingDir) {
        return resolveFramesDir(recordingDir, true);
    }

    /**
     * Returns false only when a directory cannot be listed, in which case nothing under it is
     * deleted; failures of the individual deletes are ignored, so true does not prove the path is
     * gone.
     */
    public static boolean deleteRecursively(File path) {
        if (path.isDirectory()) {
            File[] children = path.listFiles();
            if (children == null) {
                return false;
            }
            for (File c : children) {
                deleteRecursively(c);
            }
        }
        path.delete();
        return true;
    }

    /**
     * A null recording folder gives null rather than a Frames path.
     */
    private static File resolveFramesDir(File recordingDir, boolean eagerCreate) {
        if (recordingDir == null)
            return null;
        File result = new File(recordingDir, "Frames");
        if (eagerCreate)
            result.mkdirs();
        return result;
    }

    public static File recordingStateFile(File dir) {
        return new File(dir, "recordingState.json");
    }

    /**
     * Goes through dirFor, so asking for the state file creates the recording folder.
     */
    public static File recordingStateFileFor(Context context, String identifier) {
        return recordingStateFile(dirFor(context, identifier));
    }

    /**
     * A folder is removed when its state file has a dateFinished key or parses to null metadata; a
     * folder with no state file is kept, and a parse failure only logs and keeps it.
     */
    public static void deleteCompletedRecordings(Context context) {
        File baseDir = baseDir(context);
        // List all directories
        File[] sessionDirs = baseDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File path) {
                return path.isDirectory();
            }
        });

        // listFiles returns null when the base folder cannot be read, so both null and empty end
        // the scan.
        if (sessionDirs == null || sessionDirs.length == 0) {
            return;
        }

        for (File sessionDir : sessionDirs) {
            File stateFile = recordingStateFile(sessionDir);
            Gson gson = new Gson();
            java.lang.reflect.Type type = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            JsonReader reader = null;
            try {
                reader = new JsonReader(new FileReader(stateFile));
                HashMap<String, Object> metadata = gson.fromJson(reader, type);
                if (metadata == null || metadata.containsKey("dateFinished")) {
                    // Delete any recording directories which are missing state metadata or have a dateFinished field
                    deleteRecursively(sessionDir);
                }
            } catch (FileNotFoundException e) {
                Logger.debug("Skipping deletion of %s due to missing state file", sessionDir.getPath());
            } catch (JsonParseException e) {
                Logger.debug("Failed to delete completed recording in %s: %s", sessionDir.getPath(), Logger.stackTraceToString(e));
            } finally {
                closeQuietly(reader);
            }
        }
    }

    /**
     * Example: app label "My App", extension ".gif", temporaryFile true gives "<recording
     * folder>/My App-temp.gif"; the recording folder is created through dirFor.
     */
    static File outputFile(Context context, String recordingId, String extension, boolean temporaryFile) {
        File animationDirectory = MiscUtils.dirFor(context, recordingId);
        String appName = sanitizeFileName(MiscUtils.appName(context));
        return new File(animationDirectory, appName + (temporaryFile ? "-temp" : "") + extension);
    }

    public static File pngFile(Context context) {
        return fileWithSuffix(context, ".png");
    }

    /**
     * The file sits directly in the base folder, so every call with the same suffix and app
     * returns the same path and a later write replaces the earlier file.
     */
    public static File fileWithSuffix(Context context, String suffix) {
        String appName = sanitizeFileName(MiscUtils.appName(context));
        return new File(baseDir(context), appName + suffix);
    }

    /**
     * A timestamp in milliseconds goes before the extension, for example "clip.gif" becomes
     * "clip-<millis>.gif". The copy counts only if its length equals the source length, otherwise
     * null is returned.
     */
    public static File copyToUploadDir(@NonNull Context context, @NonNull File file) {
        if (!file.exists() || file.length() == 0) {
            Logger.logDebug("Refusing to copy non-existent or empty file");
            return null;
        }

        File destinationDir = uploadDir(context);
        // uploadDir has already called mkdirs, so a missing folder here means creation failed.
        if (!destinationDir.exists()) {
            Logger.logDebug("Unable to create upload directory for GIFs");
            return null;
        }

        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Logger.debug("A FileNotFoundException occurred: %s", Logger.stackTraceToString(e));
            return null;
        }

        String extension = getExtension(file);
        String fileName = file.getName().replace(extension, "-" + System.currentTimeMillis() + extension);
        // copyStreamToFile closes inputStream, which is why no close follows here.
        File copiedFile = copyStreamToFile(inputStream, new File(destinationDir, fileName));

        return (copiedFile != null && copiedFile.length() == file.length()) ? copiedFile : null;
    }

    /**
     * The result keeps the dot, "photo.png" gives ".png"; the name must contain a dot, since
     * lastIndexOf returns -1 otherwise and substring then throws.
     */
    static String getExtension(File file) {
        String fileName = file.getName();
        int mid = fileName.lastIndexOf(".");
        return fileName.substring(mid, fileName.length());
    }

    /**
     * Example: "Café: Run!" becomes "Cafe - Run-"; the trailing dash is then trimmed to "Cafe -
     * Run". If nothing remains, "Garlador" is used.
     */
    public static String sanitizeFileName(String s) {
        // Normalize and remove all multibyte characters
        String result = Normalizer.normalize(s, java.text.Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        // Replace colons with dashes (but only if followed by a space, `Foo:Bar` should be ok)
        result = result.replaceAll(": ", " - ");
        // Remove any other illegal characters than alphanumeric characters, dots, dashes, white spaces, and underscores
        result = result.replaceAll("[^a-zA-Z0-9-_., ]+", "-");
        // Remove starting and trailing dashes and white spaces
        result = result.replaceAll("(^[\\s-]+|[\\s-]+$)", "");
        return (result.length() > 0) ? result : "Garlador";
    }

    /**
     * The drawable is read through its android.resource URI and decoded and rewritten as a PNG by
     * saveFallbackImage; any IOException, including a null stream, gives null.
     */
    public static File copyDrawableToFile(Context context, @DrawableRes int fallbackImageResId) {
        Uri fallbackImageUri = Uri.parse(MiscUtils.drawableUri(fallbackImageResId, context));

        InputStream inputStream = null;

        try {

            inputStream = context.getContentResolver().openInputStream(fallbackImageUri);
            if (inputStream == null) {
                throw new IOException("Unable to open input stream for drawable");
            }

            return saveFallbackImage(inputStream, context);
        } catch (IOException e) {
            Logger.warn("Failed to get shareable copy of fallback image, got %s (traceback: %s)",
                    new Object[]{e.getMessage(), Logger.stackTraceToString(e)});
            return null;
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * The extension is taken from the asset name's last dot, so "fallback.jpg" is copied byte for
     * byte to "<app name>.jpg" in the base folder without decoding.
     */
    public static File copyAssetToFile(Context context, String fallbackImageAssetName) {
        AssetManager manager = context.getAssets();
        InputStream inputStream = null;
        try {
            inputStream = manager.open(fallbackImageAssetName);
            String extension = fallbackImageAssetName.substring(fallbackImageAssetName.lastIndexOf('.'));
            File file = MiscUtils.fileWithSuffix(context, extension);
            return copyStreamToFile(inputStream, file);
        } catch (IOException e) {
            Logger.warn("Failed to get shareable copy of fallback image, got %s (traceback: %s)",
                    new Object[]{e.getMessage(), Logger.stackTraceToString(e)});
            return null;
        } finally {
            MiscUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Sits beside the base folder, not inside it, so deleteCompletedRecordings never scans this
     * folder or the upload folder.
     */
    public static File retryDir(Context context) {
        File dir = new File(context.getFilesDir(), "Garlador-Retry");
        dir.mkdirs();
        return dir;
    }

    public static File uploadDir(Context context) {
        File dir = new File(context.getFilesDir(), "Garlador-Upload");
        dir.mkdirs();
        return dir;
    }

    public static String appName(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            int labelId = info.labelRes;
            // An app with no label resource uses its non-localized label; if that is null the NPE
            // is caught and "Garlador" is returned.
            return labelId == 0 ? info.nonLocalizedLabel.toString() : context.getString(labelId);
        } catch (RuntimeException e) {
            return "Garlador";
        }
    }

    /**
     * A stream that BitmapFactory cannot decode returns null before any file is opened, so an
     * existing PNG at that path is left untouched.
     */
    public static File saveFallbackImage(@NonNull InputStream inputStream, @NonNull Context context) {
        File file = pngFile(context);

        Bitmap fallbackImage = BitmapFactory.decodeStream(inputStream);

        if (fallbackImage == null) {
            Logger.logDebug("Unable to decode stream for fallback image");
            return null;
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            fallbackImage.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for png */, out);
            return file;
        } catch (IOException e) {
            Logger.logDebug("Unable to save fallback image");
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    // Copies the input stream to a new file and closes the input stream regardless of if the copy succeeds.
    public static File copyStreamToFile(@NonNull InputStream in, @NonNull File file) {
        FileOutputStream out = null;
        int buffersize = 1 << 15;
        byte[] buffer = new byte[buffersize];
        try {
            out = new FileOutputStream(file);
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
            return new File(file.getAbsolutePath());
        } catch (IOException e) {
            Logger.debug("An exception occurred while writing a stream to %s: %s", file.getAbsolutePath(), Logger.stackTraceToString(e));
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        return null;
    }

    /**
     * Null is a no-op and a failing close is only logged, so callers can use this in finally
     * blocks on streams that may never have opened.
     */
    static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable == null)
            return;

        try {
            closeable.close();
        } catch (IOException e) {
            Logger.debug("An exception occurred while closing: %s", Logger.stackTraceToString(e));
        }
    }

    public static String drawableUri(int drawableResId, Context context) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + context.getPackageName() + File.separator + drawableResId;
    }

    /**
     * The thread is started before getLooper is called, because HandlerThread.getLooper waits for
     * a started thread to prepare its looper; the thread name is "Garlador" plus the subsystem,
     * such as "GarladorUpload".
     */
    public static Handler newBackgroundHandler(@NonNull String subsystem) {
        HandlerThread thread = new HandlerThread("Garlador" + subsystem);
        thread.start();

        thread.getLooper().getThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable throwable) {
                // A WrappedException is first passed to the main thread's uncaught-exception
                // handler and then reported; every other throwable is only reported.
                if (throwable instanceof WrappedException) {
                    // Wrapped exceptions are passed on to the main thread's handler before being reported.
                    Thread mainThread = Looper.getMainLooper().getThread();
                    Thread.UncaughtExceptionHandler handler = mainThread.getUncaughtExceptionHandler();
                    handler.uncaughtException(t, throwable);
                }
                Logger.reportThrowableInThread(throwable, t);
            }
        });

        return new Handler(thread.getLooper());
    }

    /**
     * The check and assignment are not synchronized, so the instance is shared through the static
     * field once set.
     */
    @NonNull
    static Gson createGson(@NonNull Context context, @NonNull ReferralCodeStore referralCodeStore) {
        if (gson == null) {
            gson = new GsonBuilder()
                    .registerTypeAdapterFactory(new DateTypeAdapterFactory())
                    .registerTypeAdapterFactory(new UriTypeAdapterFactory())
                    .registerTypeAdapter(RingBuffer.class, new RingBufferSerializer())
                    .registerTypeAdapter(Share.class, new ShareSerializer(referralCodeStore))
                    .registerTypeAdapter(OverflowStrategy.class, new OverflowStrategy.Serializer())
                    .registerTypeAdapter(OverflowStrategy.class, new OverflowStrategy.Deserializer(context))
                    .registerTypeAdapter(TrackedAction.class, new InstrumentedActionSerializer())
                    .create();
        }
        return gson;
    }

    static boolean isTrustedLink(@NonNull Uri uri) {
        String scheme = uri.getScheme();
        boolean trustedScheme = "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
        boolean trustedHost = trustedHosts.contains(uri.getHost());
        if (trustedScheme && trustedHost) {
            return true;
        }
        // Android's getQueryParameter throws on opaque URIs such as "mailto:x", so those return
        // false before the lookup.
        if (uri.isOpaque()) {
            return false;
        }
        try {
            String uidString = uri.getQueryParameter("_m");
            if (uidString != null && idPattern.matcher(uidString).find()) {
                return true;
            }
        } catch (UnsupportedOperationException e) {
            // pass
        }
        return false;
    }

    /**
     * Returns true when the query has anything beyond the allowed UTM keys:
     * "utm_source=a&utm_medium=b" gives false, while "utm_medium=b&utm_source=a" or "x=1" gives
     * true; a null or empty query gives false.
     */
    static boolean isNonUtmParam(String query) {
        // NB: Only utm_source and utm_medium are allowed.
        if (query == null || query.isEmpty()) {
            return false;
        }
        Matcher qm = utmPattern.matcher(query);
        return !qm.matches();
    }

    /**
     * Sorts the given list in place and returns the same list. Last-modified times 5, 3, 9 give 3,
     * 5, 9 when ascending and 9, 5, 3 otherwise; equal times compare as 0 and keep their order
     * because Collections.sort is stable.
     */
    static List<File> sortByModified(List<File> files, final boolean ascending) {
        Collections.sort(files, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByModified((File) lhs, (File) rhs);
            }

            public int compareByModified(File file1, File file2) {
                int asc = ascending ? 1 : -1;
                return asc * (file1.lastModified() > file2.lastModified() ? 1 : (file1.lastModified() == file2.lastModified() ? 0 : -1));
            }
        });
        return files;
    }

    /**
     * On API 26 and above a missing file returns false and a failed delete, such as a non-empty
     * directory, is logged and returns false; below API 26 a missing file returns true.
     */
    static boolean deleteFile(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                return Files.deleteIfExists(Paths.get(file.getPath()));
            } catch (IOException e) {
                Logger.debug("Unable to delete file: %s\n%s\n%s", file.getAbsolutePath(), e.getMessage(), Logger.stackTraceToString(e));
                return false;
            }
        } else if (file.exists() && !file.delete()) {
            Logger.debug("Unable to delete file: %s", file.getAbsolutePath());
            return false;
        }
        return true;
    }

    /**
     * Sums the lengths of regular files at any depth; folders add nothing themselves, and an
     * unlistable or non-directory base gives 0.
     */
    static long sizeOf(File base) {
        File[] subFiles = base.listFiles();
        if (subFiles == null)
            return 0;
        long total = 0;
        for (File f : subFiles) {
            if (f.isFile()) {
                total += f.length();
            } else {
                total += sizeOf(f);
            }
        }
        return total;
    }

    /**
     * With a main handler set, the runnable is posted and runs later on that handler's thread;
     * with none it runs at once on the calling thread.
     */
    static void runOnHandler(MainHandlerHolder listener, Runnable runnable) {
        Handler handler = MainHandlerHolder.mainHandler.get();
        if (handler == null) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper and throws a RuntimeException on a thread
     * without one, so such callers get null and a warning.
     */
    @Nullable
    static Handler createHandler(String callback) {
        Handler handler = null;
        try {
            handler = new Handler();
        } catch (RuntimeException e) {
            Logger.warn("Your %s callbacks won't be called on the same thread that they were set on. " +
                    "Use a HandlerThread if you need your callbacks to be called on the same thread.", new Object[]{callback});
        }
        return handler;
    }
}
