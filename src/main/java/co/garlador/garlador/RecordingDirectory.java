/*
 * Base class for a recording's storage folder. The constructor tries to create the directory, and
 * if that fails it logs and reports the error without throwing. It derives the frames output
 * folder from that directory, and subclasses supply listFrames.
 */
package co.garlador.garlador;

import java.io.File;
import java.util.List;

abstract class RecordingDirectory {

    protected final File directory;
    protected final File outputDir;

    RecordingDirectory(File directory) {
        if (!directory.exists() && !directory.mkdirs()) {
            RuntimeException exception = new RuntimeException("Unable to create recording directory");
            Logger.warn("Unable to create recording directory. This recording won't be able to be converted into a GIF");
            Logger.reportThrowable(exception);
        }
        this.directory = directory;
        this.outputDir = MiscUtils.framesDir(directory);
    }

    abstract List<File> listFrames();
}
