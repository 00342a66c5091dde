package minetra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pumps bytes from an input stream to an output stream on whatever thread runs it, 128 bytes at a
 * time, with a 5 ms pause after each write.
 */
public class StreamCopier implements Runnable
{
    private InputStream input;
    private OutputStream output;

    public StreamCopier(InputStream input, OutputStream output)
    {
        this.input = input;
        this.output = output;
    }

    public void run()
    {
        byte[] buf = new byte[128];
        int l;
        try
        {
            // Stops at end of stream or on a read of 0 bytes. Read or write errors end the copy
            // silently, and neither stream is closed or flushed.
            while((l = input.read(buf)) > 0)
            {
                output.write(buf, 0, l);
                try
                {
                    Thread.sleep(5);
                }
                catch(InterruptedException ie)
                {
                    // ignore
                }
            }
        }
        catch(IOException e)
        {
            // ignore
        }
    }
}
