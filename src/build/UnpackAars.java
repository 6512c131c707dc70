// Build step run by the pom (java UnpackAars.java <aar folder> <classes folder> <res folder>):
// Maven puts no AAR on a class path, so each .aar's classes.jar is extracted into the classes
// folder and its res/ into <res folder>/<aar name>/res for aapt.
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

public class UnpackAars {
    public static void main(String[] args) throws IOException {
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        if (aars == null) {
            return;
        }
        for (File aar : aars) {
            String name = aar.getName().replaceAll("\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    if (entry.getName().equals("classes.jar")) {
                        extractClasses(zip.getInputStream(entry), Paths.get(args[1]));
                    } else if (entry.getName().startsWith("res/") && !entry.isDirectory()) {
                        copy(zip.getInputStream(entry), Paths.get(args[2], name, entry.getName()));
                    }
                }
            }
        }
    }

    private static void extractClasses(InputStream jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().endsWith(".class")) {
                    copy(in, out.resolve(entry.getName()));
                }
            }
        }
    }

    private static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }
}
