/*
 * Keeps one StubServer per JVM in a static field, serving a temp directory filled from
 * stubs/example, and points the app at it through the lightstick.server and lightstick.store
 * system properties. Each later start wipes that directory and copies the example again, so files
 * a test deleted, or that the server wrote there, are gone for the next test while the server
 * itself keeps running.
 */
package com.gallavik.lightstick.wannaone;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import stubs.StubServer;

/** Starts the stub server once per JVM on a temp copy of stubs/example; later calls re-copy the example folder. */
public final class TestServer {
    private static StubServer sServer;

    private TestServer() {
    }

    public static synchronized StubServer start() {
        try {
            if (sServer == null) {
                File root = Files.createTempDirectory("stubserver").toFile();
                copyExample(root.toPath());
                sServer = new StubServer(root, 0);
                sServer.start();
                System.setProperty("lightstick.server", sServer.url());
                System.setProperty("lightstick.store", sServer.url());
            } else {
                copyExample(sServer.root().toPath());
            }
            return sServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void copyExample(Path root) throws IOException {
        // Reverse path order visits children before their folder, so each folder is empty when
        // deleted; the root itself is kept and failed deletes are ignored.
        try (Stream<Path> old = Files.walk(root)) {
            old.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(root)).forEach(p -> p.toFile().delete());
        }
        // Resolved against the working directory, so tests must run from the project folder.
        Path example = new File("stubs/example").getAbsoluteFile().toPath();
        try (Stream<Path> files = Files.walk(example)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = root.resolve(example.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
