package jce;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Keep a copy. Packs the whole library folder into one zip file, and restores
 * such a file into a library folder.
 */
public final class Backup
{
    /**
     * Every backup starts with this entry. isBackup looks for it and restore skips it, so renaming
     * it means older backups are no longer recognised.
     */
    private static final String MARK = "chinese-journal-reader-backup.txt";

    private Backup()
    {
    }

    /** The date-stamped name to offer on the save dialog. */
    public static String suggestedName()
    {
        return "Marillion CJR backup " + LocalDate.now() + ".zip";
    }

    /**
     * Counts for one backup or restore. studyFiles counts names ending in .jce, in any case.
     */
    public static final class Result
    {
        public int files, studyFiles;
        public long bytes;
    }

    /**
     * Write the whole library into a backup file. Works into a temporary file and
     * moves it into place, so an interrupted backup doesn't leave a broken file
     * where a good backup used to be.
     */
    public static Result write(File home, File zip, IntConsumer progress) throws IOException
    {
        Path root = home.toPath();
        List<Path> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root))
        {
            walk.filter(Files::isRegularFile).forEach(files::add);
        }

        // Sizes are summed before writing so progress can be a percentage. For example, 300 KB
        // written of 1200 KB reports 25.
        long total = 0;
        for (Path p : files) { total += Files.size(p); }

        Result r = new Result();
        // The temporary file sits next to the target, so the final move only renames within one
        // folder.
        File tmp = new File(zip.getPath() + ".part");

        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(tmp.toPath())))
        {
            z.putNextEntry(new ZipEntry(MARK));
            z.write(("Marillion Chinese Journal Reader backup, made " + LocalDate.now() + "\n")
                            .getBytes(StandardCharsets.UTF_8));
            z.closeEntry();

            byte[] buf = new byte[65536];
            for (Path p : files)
            {
                // Entry names are relative to the library folder and always use '/'. restore
                // resolves them back under its own folder.
                String name = root.relativize(p).toString().replace('\\', '/');
                z.putNextEntry(new ZipEntry(name));
                try (InputStream in = Files.newInputStream(p))
                {
                    int n;
                    while ((n = in.read(buf)) > 0)
                    {
                        z.write(buf, 0, n);
                        r.bytes += n;
                        // If every file is empty, total is 0. No progress is reported then, rather
                        // than dividing by zero.
                        if (total > 0)
                        {
                            progress.accept((int) (r.bytes * 100 / total));
                        }
                    }
                }
                z.closeEntry();
                r.files++;
                if (name.toLowerCase().endsWith(Store.EXT)) { r.studyFiles++; }
            }
        }
        catch (IOException e)
        {
            // On failure only the partial file is removed. An existing backup at zip is never
            // touched before the move.
            tmp.delete();
            throw e;
        }

        Files.move(tmp.toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return r;
    }

    /** Is this file one of ours? Used before overwriting a whole library. */
    public static boolean isBackup(File zip)
    {
        // Any read error, including a file that is not a zip, answers false rather than throwing.
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(zip.toPath())))
        {
            ZipEntry e;
            while ((e = z.getNextEntry()) != null)
            {
                if (e.getName().equals(MARK)) { return true; }
            }
        }
        catch (IOException ignored)
        {
        }
        return false;
    }

    /**
     * Restore a backup into a library folder. Adds to what's there; anything with
     * the same name is replaced.
     */
    public static Result restore(File zip, File home, IntConsumer progress) throws IOException
    {
        Path root = home.toPath().toAbsolutePath().normalize();
        // A missing or empty file has length 0. The floor of 1 keeps the division below defined.
        long total = Math.max(1, zip.length());
        Result r = new Result();

        try (InputStream raw = Files.newInputStream(zip.toPath());
             CountingStream counted = new CountingStream(raw);
             ZipInputStream z = new ZipInputStream(counted))
        {
            ZipEntry e;
            while ((e = z.getNextEntry()) != null)
            {
                if (e.isDirectory() || e.getName().equals(MARK)) { continue; }

                Path to = root.resolve(e.getName()).normalize();
                if (!to.startsWith(root)) { continue; }   // refuse a path that escapes the folder

                Files.createDirectories(to.getParent());
                // Each entry is written beside its target and then moved over it. A read that
                // fails part way leaves the old file whole.
                Path tmp = to.resolveSibling(to.getFileName() + ".restoring");
                // Copying from a ZipInputStream reads only the current entry's data, up to its
                // end.
                Files.copy(z, tmp, StandardCopyOption.REPLACE_EXISTING);
                Files.move(tmp, to, StandardCopyOption.REPLACE_EXISTING);

                r.files++;
                // This adds the unpacked size. Progress, in contrast, follows the compressed bytes
                // read from the zip.
                r.bytes += Files.size(to);
                if (e.getName().toLowerCase().endsWith(Store.EXT)) { r.studyFiles++; }

                // The percentage follows compressed bytes read against the zip's size. It is
                // capped at 100 in case the stream reads past the stated length.
                progress.accept((int) Math.min(100, counted.count * 100 / total));
            }
        }
        return r;
    }

    /** Counts bytes read, so progress can be shown while a backup is read. */
    private static final class CountingStream extends FilterInputStream
    {
        long count;

        CountingStream(InputStream in)
        {
            super(in);
        }

        @Override
        public int read() throws IOException
        {
            int b = super.read();
            // The end of stream (-1) is not counted.
            if (b >= 0) { count++; }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
            int n = super.read(b, off, len);
            if (n > 0) { count += n; }
            return n;
        }
    }
}
