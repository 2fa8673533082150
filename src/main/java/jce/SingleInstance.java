package jce;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Only one copy of the window at a time. A second launch finds the one already
 * running, tells it to come to the front, and goes. If we're first, listen.
 *
 * The mechanism: an exclusive lock on a file, plus, only if we got it, a socket on
 * a port written next to that file. Asking is just that, a socket and a word.
 */
public final class SingleInstance
{
    /**
     * Both sides compare this word exactly. The listener reads at most 16 bytes, so the word must
     * fit in that.
     */
    private static final String HELLO = "show";

    // held for the life of the process
    private static FileLock lock;
    private static ServerSocket server;

    private SingleInstance()
    {
    }

    /**
     * Claim the single running copy. Run it before the window is built; asking
     * for the front means waiting.
     *
     * @param onShow run each time another launch asks for us to be shown
     * @return false for a repeat launch, which has asked and should quit; true to
     * carry on, whether this is the first copy or the one we could not reach
     */
    public static boolean claim(Runnable onShow)
    {
        File dir = folder();
        File lockFile = new File(dir, "running.lock");
        File portFile = new File(dir, "running.port");

        try
        {
            dir.mkdirs();
            // The file is left open: closing its channel would release the lock, which must last
            // as long as the process.
            RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
            lock = raf.getChannel().tryLock();
            if (lock == null)
            {
                raf.close();
                // Quit only if the running copy answered. If it can't be reached, this copy starts
                // anyway.
                return !askToShow(portFile);
            }
        }
        catch (IOException e)
        {
            // cannot lock, so cannot tell who is running; start rather than not start
            return true;
        }

        listen(portFile, onShow);
        return true;
    }

    /** A repeat launch: find the running copy and ask it to come to the front. */
    private static boolean askToShow(File portFile)
    {
        // the other copy holds the lock before it has written its port,
        // so keep trying for a moment rather than decide on the first.
        for (int attempt = 0; attempt < 20; attempt++)
        {
            try
            {
                // Up to 20 tries, 250 ms apart: about 5 seconds before giving up. A missing or
                // half-written port file counts as a failed try.
                byte[] text = Files.readAllBytes(portFile.toPath());
                int port = Integer.parseInt(new String(text, StandardCharsets.UTF_8).trim());
                try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port))
                {
                    // The wait for the acknowledgement is limited to 2 seconds.
                    s.setSoTimeout(2000);
                    OutputStream out = s.getOutputStream();
                    out.write(HELLO.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    // Ends the request, so the listener's read returns without waiting for its
                    // timeout.
                    s.shutdownOutput();
                    s.getInputStream().read();   // wait for the answer before going
                }
                return true;
            }
            catch (IOException | NumberFormatException e)
            {
                try
                {
                    Thread.sleep(250);
                }
                catch (InterruptedException ie)
                {
                    // When interrupted, give up and let this launch start.
                    return false;
                }
            }
        }
        return false;
    }

    /** First copy: listen for later launches asking for the front. */
    private static void listen(File portFile, Runnable onShow)
    {
        try
        {
            // Port 0 lets the system pick a free port. The socket listens on loopback only.
            server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            Files.write(portFile.toPath(), String.valueOf(server.getLocalPort()).getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            // Without a listener this copy still runs. Later launches fail all their tries and
            // then start as well.
            return;
        }

        Thread t = new Thread(() -> {
            while (!server.isClosed())
            {
                try (Socket s = server.accept())
                {
                    s.setSoTimeout(2000);
                    InputStream in = s.getInputStream();
                    byte[] buf = new byte[16];
                    int n = in.read(buf);
                    if (n > 0 && new String(buf, 0, n, StandardCharsets.UTF_8).equals(HELLO))
                    {
                        // Runs on the listener thread. Main passes a task that hands the work to
                        // the event thread.
                        onShow.run();
                    }
                    // The acknowledgement is sent even for an unknown word, so the asker never
                    // waits out its timeout.
                    s.getOutputStream().write(1);   // acknowledge
                }
                catch (IOException ignored)
                {
                }
            }
        }, "single-instance");
        // A daemon thread, so it doesn't keep the program alive after the window closes.
        t.setDaemon(true);
        t.start();
    }

    private static File folder()
    {
        String local = System.getenv("LOCALAPPDATA");
        // Unlike Library.home, a blank LOCALAPPDATA is used as it stands, and the fallback is the
        // home folder itself.
        File base = local != null ? new File(local) : new File(System.getProperty("user.home"));
        return new File(base, "ChineseJournalReader-running");
    }
}
