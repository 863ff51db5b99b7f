package com.elreno.base.fileanalyzing;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks UnCompressGZFile's gzip round trip and its prefix-based renaming in a temporary
 * directory. In each case shown, the first character of the name is replaced by the given prefix:
 * compressFile also appends .gz, unCompressGZFile strips it, and reNameFile only swaps the prefix.
 * Each returns the new path on success and null on the failures tried here.
 */
class UnCompressGZFileTest {

    @TempDir
    File dir;

    @Test
    void compressUncompressAndRename() throws Exception {
        File in = new File(dir, "Adata.txt");
        Files.write(in.toPath(), "line1\nline2\n".getBytes(StandardCharsets.UTF_8));

        String gz = UnCompressGZFile.compressFile(in.getPath(), "B");
        assertEquals(new File(dir, "Bdata.txt.gz").getPath(), gz);
        assertTrue(in.delete());

        String out = UnCompressGZFile.unCompressGZFile(gz);
        assertEquals(new File(dir, "Bdata.txt").getPath(), out);
        assertEquals("line1\nline2\n", new String(Files.readAllBytes(new File(out).toPath()), StandardCharsets.UTF_8));

        File taken = new File(dir, "Cdata.txt");
        assertTrue(taken.createNewFile());
        assertEquals(taken.getPath(), UnCompressGZFile.reNameFile(out, "C"));
        assertFalse(new File(out).exists());
        // "line1\nline2\n" is 12 bytes, so the rename replaced the empty file that already held
        // the target name.
        assertEquals(12, taken.length());

        assertNull(UnCompressGZFile.unCompressGZFile(new File(dir, "none.gz").getPath()));
        // failures give no name: a cut archive, a missing input, a file that is not there to rename
        byte[] whole = Files.readAllBytes(new File(gz).toPath());
        // Dropping the last 12 bytes removes the 8-byte gzip trailer and part of the compressed
        // data, so decompression fails.
        Files.write(new File(gz).toPath(), java.util.Arrays.copyOf(whole, whole.length - 12));
        assertNull(UnCompressGZFile.unCompressGZFile(gz));
        assertNull(UnCompressGZFile.compressFile(new File(dir, "Anone.txt").getPath(), "B"));
        assertNull(UnCompressGZFile.reNameFile(new File(dir, "Anone.txt").getPath(), "B"));
    }
}
