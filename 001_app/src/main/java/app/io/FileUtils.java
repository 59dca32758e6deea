package app.io;

import com.zennotor.igneous.screen.main.MainActivity;

import java.io.File;

public class FileUtils {
    /**
     * Has no effect.
     */
    public static void setupActivity(MainActivity mainActivity) {

    }

    public static File fileOf(String path) {
        return new File(path);
    }

    public static String absolutePathOf(String path) {
        // A relative path is resolved against the process working directory.
        return new File(path).getAbsolutePath();
    }

    public static void reset() {

    }
}
