/*
 * Checks VerticaClassLoader against files in a JUnit temporary folder: how getResource falls back
 * to the loader's URLs, how findLibrary maps a name to a URL's file, and how getDefinedClasses
 * lists class names from a jar, a single class file name and a folder.
 */
package com.nortebex.udxfence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VerticaClassLoaderTest {

    @TempDir
    Path dir;

    @Test
    void resourceFallsBackToAUrlEndingWithItsName() throws Exception {
        // The jar is never created; only the URL's path is matched.
        URL data = dir.resolve("data.jar").toUri().toURL();
        VerticaClassLoader loader = new VerticaClassLoader(new URL[] {data});
        assertEquals(data, loader.getResource("data.jar"));
        // A leading slash on the name still matches.
        assertEquals(data, loader.getResource("/data.jar"));
        // The match ends at a separator, so "a.jar" is not a suffix of ".../data.jar".
        assertNull(loader.getResource("a.jar"));
    }

    @Test
    void findsTheNativeLibraryOfANameInTheUrls() throws Exception {
        URL lib = dir.resolve("libfoo.so").toUri().toURL();
        VerticaClassLoader loader = new VerticaClassLoader(new URL[] {lib});
        // The name foo matches the URL's file libfoo.so, and the result is the plain file path,
        // not the URL.
        assertEquals(dir.resolve("libfoo.so").toString(), loader.findLibrary("foo"));
        assertNull(loader.findLibrary("bar"));
    }

    @Test
    void listsTheClassesOfAJarAClassFileAndAFolder() throws Exception {
        Path jar = dir.resolve("lib/udx.jar");
        Files.createDirectories(jar.getParent());
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()))) {
            out.putNextEntry(new ZipEntry("com/x/Foo.class"));
            // Only the .class entry is expected back; the text entry is left out of the list.
            out.putNextEntry(new ZipEntry("com/x/notes.txt"));
        }
        Files.createDirectories(dir.resolve("lib/sub"));
        Files.createFile(dir.resolve("lib/sub/Baz.class"));
        VerticaClassLoader loader = new VerticaClassLoader(new URL[0]);

        Vector<String> classes = new Vector<String>();
        loader.getDefinedClasses(jar.toString(), classes);
        assertEquals(Arrays.asList("com.x.Foo"), classes);

        classes.clear();
        // Bar.class does not exist, so the name alone yields the class Bar.
        loader.getDefinedClasses("Bar.class", classes);
        assertEquals(Arrays.asList("Bar"), classes);

        classes.clear();
        loader.getDefinedClasses(dir.resolve("lib") + File.separator, classes);
        // Sorted because the folder's listing order is not fixed; Baz is expected without its sub
        // folder, and the jar found in the folder adds com.x.Foo.
        classes.sort(null);
        assertEquals(Arrays.asList("Baz", "com.x.Foo"), classes);
    }
}
