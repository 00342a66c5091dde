/*
 * Holds the four settings of an LSOutput serialization target (character stream, byte stream,
 * system identifier and encoding) as plain fields with no checks. Each starts null, and setting
 * one never clears or changes another.
 */
package minetra;

import java.io.OutputStream;
import java.io.Writer;

import org.w3c.dom.ls.LSOutput;

/**
 * A class representing the output destination for serialization.
 */

public class OutputDestination implements LSOutput
{
    private Writer characterStream;
    private OutputStream byteStream;
    private String systemId;
    private String encoding;

    public Writer getCharacterStream()
    {
        return characterStream;
    }

    public void setCharacterStream(Writer characterStream)
    {
        this.characterStream = characterStream;
    }

    public OutputStream getByteStream()
    {
        return byteStream;
    }

    public void setByteStream(OutputStream byteStream)
    {
        this.byteStream = byteStream;
    }

    public String getSystemId()
    {
        return systemId;
    }

    public void setSystemId(String systemId)
    {
        this.systemId = systemId;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

}
