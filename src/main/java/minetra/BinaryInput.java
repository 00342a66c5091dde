/*
 * Reads a serialized database image from a byte stream and checks a magic number when it is built
 * and again when it is closed. Integers, longs and strings use a variable-length encoding in which
 * the first byte tells how many bytes follow, and a boolean is one byte of 0 or 1. Deserializers
 * share state through this object: stacks of current libraries and owner nodes, a cache of name
 * tables keyed by page, the table read last, a link reference and a format version. Pushes and
 * pops must pair up, and close must follow the last read, since it expects the trailing magic.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

/**
 * BinaryInput class is a wrapper & utility class for reading primitive types and segments from binary data stream.
 *  
 */
public final class BinaryInput {

    private final DataInputStream input;
    private final DatabaseNode database;
    /**
     * Top is the library that deserializers currently work on; pop or peek on an empty stack
     * throws EmptyStackException.
     */
    private final Stack<LibraryImpl> libraries = new Stack<>();
    /**
     * Keyed by the page number read in readNamebase; its non-null tables are deleted in close.
     */
    private final HashMap<Long,NameTable> namebaseCache = new HashMap<Long,NameTable>();
    private NameTable currentNamebase;
    /**
     * Callers bracket each node with pushOwner/popOwner or beginNode/endNode, so currentOwner
     * gives the innermost one; peek on an empty stack throws EmptyStackException.
     */
    private final Stack<PageNode> ownerStack = new Stack<PageNode>();
    private LinkRef vspace;
    /**
     * Only stored and returned here, for readers to consult.
     */
    private int version;


    public BinaryInput( InputStream in, DatabaseNode database ) throws IOException {
        this.input = new DataInputStream( in );
        this.database = database;
        // Consumes the first bytes of the stream, so a mismatch fails construction with
        // SERIALIZED_FORMAT_ERROR.
        checkMagic();
    }

    public DatabaseNode getDatabase() {
        return database;
    }

    public AbstractSegment lookupById( String id ) {
        return getDatabase().findSegment( id, true );
    }

    public AbstractSession getSession() {
        return database.getSession();
    }

    /**
     * Push a library on stack.
     * This stack is used so that other operations during deserialization may work on the "current library". 
     * @param lib
     */
    public void pushLibrary( LibraryImpl lib ) {
        libraries.push( lib );
    }

    public void popLibrary() {
        libraries.pop();
    }

    public LibraryImpl peekLibrary() {
        return libraries.peek();
    }

    public boolean readBoolean() throws IOException {
        byte value = input.readByte();
        switch( value ) {
        case 0:
            return false;
        case 1:
            return true;
        default:
            throw new MinetraException( MinetraException.SERIALIZED_FORMAT_ERROR );
        }
    }

    public byte readByte() throws IOException {
        return input.readByte();
    }

    public int readInt() throws IOException {
        // The signed first byte picks the length: 0..127 is the value itself; -128..-65 adds one
        // byte for 14 bits; -64..-33 adds two for 21 bits; -32..-17 adds three for 28 bits;
        // -16..-1 adds four that give all 32 bits, with its own bits unused. Example: 0x81 0x02
        // gives (-127 & 0x3f) = 1, so 1<<8 | 2 = 258.
        int first = input.readByte();
        if( first >= 0 ) return first;
        // (* falls through *)
        int second = input.readUnsignedByte();
        if( first < -64 ) return ( ( first & 0x3f ) << 8 ) | second;
        // (* falls through *)
        int third = input.readUnsignedByte();
        if( first < -32 ) return ( ( ( first & 0x1f ) << 16 ) | ( second << 8 ) | third );
        // (* falls through *)
        int fourth = input.readUnsignedByte();
        if( first < -16 ) return ( ( ( first & 0x0f ) << 24 ) | ( second << 16 ) | ( third << 8 ) | fourth );
        // (* falls through *)
        int fifth = input.readUnsignedByte();
        return ( ( second << 24 ) | ( third << 16 ) | ( fourth << 8 ) | fifth );
    }

    public long readLong() throws IOException {
        // Matches readInt up to four bytes; after that, first bytes -16..-9 add four bytes (35
        // bits), -8..-5 add five (42), -4..-3 add six (49), -2 adds seven (56), and -1 adds eight
        // for all 64 bits. For first bytes -16..-1, readInt and readLong therefore read different
        // lengths.
        int first = input.readByte();
        if( first >= 0 ) return first;
        // (* falls through *)
        int second = input.readUnsignedByte();
        if( first < -64 ) return ( ( first & 0x3f ) << 8 ) | second;
        // (* falls through *)
        int third = input.readUnsignedByte();
        if( first < -32 ) return ( ( first & 0x1f ) << 16 ) | ( second << 8 ) | third;
        // (* falls through *)
        int fourth = input.readUnsignedByte();
        if( first < -16 ) return ( ( first & 0x0f ) << 24 ) | ( second << 16 ) | ( third << 8 ) | fourth;
        // (* falls through *)
        int fifth = input.readUnsignedByte();
        // Parts shifted by 24 or more are cast to long first, so the shift cannot sign-extend or
        // lose bits; parts shifted by 16 or less fit in a positive int.
        if( first < -8 ) return ( ( (long) ( first & 0x07 ) ) << 32 ) | ( ( (long) second ) << 24 ) | ( third << 16 ) | ( fourth << 8 ) | fifth;
        // (* falls through *)
        int sixth = input.readUnsignedByte();
        if( first < -4 ) return ( ( (long) ( first & 0x03 ) ) << 40 ) | ( ( (long) second ) << 32 ) | ( ( (long) third ) << 24 ) | ( fourth << 16 ) | ( fifth << 8 ) | sixth;
        // (* falls through *)
        int seventh = input.readUnsignedByte();
        if( first < -2 ) return ( ( (long) ( first & 0x01 ) ) << 48 ) | ( ( (long) second ) << 40 ) | ( ( (long) third ) << 32 ) | ( ( (long) fourth ) << 24 ) | ( fifth << 16 ) | ( sixth << 8 ) | seventh;
        // (* falls through *)
        int eighth = input.readUnsignedByte();
        if( first < -1 ) return ( ( (long) second ) << 48 ) | ( ( (long) third ) << 40 ) | ( ( (long) fourth ) << 32 ) | ( ( (long) fifth ) << 24 ) | ( sixth << 16 ) | ( seventh << 8 ) | eighth;
        // (* falls through *)
        int ninth = input.readUnsignedByte();
        return ( ( (long) second ) << 56 ) | ( ( (long) third ) << 48 ) | ( ( (long) fourth ) << 40 ) | ( ( (long) fifth ) << 32 ) | ( ( (long) sixth ) << 24 ) | ( seventh << 16 ) | ( eighth << 8 ) | ninth;
    }

    public String readString() throws IOException {
        int length = readInt();
        // A length of 0 means null and n means n-1 characters, so 1 gives the empty string.
        if( length == 0 ) return null;

        length--;
        char buf[] = new char[length];
        for( int i = 0; i < length; i++ ) {
            // A char takes one byte for values 0..126, two bytes up to 0x3FFF through the
            // -128..-65 prefix, and otherwise three bytes whose last two hold the char. Example:
            // 'A' (65) is the single byte 66.
            int first = input.readByte();
            char character;
            if( first >= 0 ) {
                // single-byte characters are stored as their value plus one
                character = (char) ( first - 1 );
            } else {
                int second = input.readUnsignedByte();
                if( first < -64 ) {
                    character = (char) ( ( ( first & 0x3f ) << 8 ) | second );
                } else {
                    int third = input.readUnsignedByte();
                    character = (char) ( ( second << 8 ) | third );
                }
            }
            buf[i] = character;
        }
        return new String( buf );
    }

    public InputStream openStream( final long size ) {
        // The view reads straight from the shared input, so its bytes must be consumed before the
        // next read on this object, or they are taken as the following field.
        return new InputStream() {
            private long remaining = size;

            public int read() throws IOException {
                if( remaining == 0 ) {
                    return -1;
                }
                remaining--;
                return input.readUnsignedByte();
            }
            
            public int read(byte b[], int off, int len) throws IOException {
               if( remaining == 0 ) {
                  return -1;
               }
               if( len > remaining ) {
                   len = (int)remaining; // will not be more than Integer.MAX_VALUE
               }
               remaining -= len;
               // readFully blocks until len bytes arrive or throws EOFException, so a short stream
               // fails instead of giving a partial count.
               input.readFully(b, off, len);
               return len;
            }
        };
    }

    public NameTable readNamebase() throws IOException {
        long page = readLong();
        // Only the first reference to a page is followed by a type byte and a body; a cached page
        // reads nothing more.
        NameTable namebase = namebaseCache.get( page );
        if( namebase == null ) {
            int type = readByte();
            // Type Byte.MIN_VALUE means no table. The null it caches is also what get returns for
            // an absent key, so a later reference to that page comes here again and reads another
            // type byte. Any other type is filled from this same stream.
            namebase = (type == Byte.MIN_VALUE) ? null : NameTable.fromPage( (PageHandle)null , 0, type ).deserialize( this );
            namebaseCache.put( page, namebase );
        }
        // Set even when the table is null, so getCurrentNamebase always reflects the last call.
        currentNamebase = namebase;
        return namebase;
    }

    public NameTable getCurrentNamebase() {
        return currentNamebase;
    }

    public void pushOwner( PageNode owner ) {
        ownerStack.push( owner );
    }

    public void popOwner() {
        ownerStack.pop();
    }

    public PageNode currentOwner() {
        return ownerStack.peek();
    }

    public void setVspace( LinkRef vspace ) {
        this.vspace = vspace;
    }

    public LinkRef getVspace() {
        return vspace;
    }

    private void checkMagic() throws IOException {
        int magic = readInt();
        // As an int this constant is negative, so readInt reads it in the five-byte form.
        if( magic != 0xdeadbeef ) throw new MinetraException( MinetraException.SERIALIZED_FORMAT_ERROR );
    }

    public void close() throws IOException {
        try {
            // The finally block still closes the input and deletes each non-null cached table when
            // this check throws, so tables handed out by readNamebase are deleted either way.
            checkMagic();
        } finally {
            input.close();
            Iterator itr = namebaseCache.values().iterator();
            while( itr.hasNext() ) {
                NameTable namebase = (NameTable) itr.next();
                if( namebase != null ) namebase.delete();
            }
        }
    }

    public int getVersion() {
        return version;
    }

    public void setVersion( int version ) {
        this.version = version;
    }

    /** The session under the name the record readers use. */
    public AbstractSession getCatalog() {
        return getSession();
    }

    // The record readers bracket a node under these names.

    public void beginNode( PageNode owner ) {
        pushOwner( owner );
    }

    public void endNode() {
        popOwner();
    }

    public PageNode getOwner() {
        return currentOwner();
    }

    public InputStream readStream( final long size ) {
        return openStream( size );
    }
}
