/*
 * Static helpers for closing streams without passing on their errors, copying one stream into
 * another through a byte buffer, and reading a whole stream into memory. The copy methods all end
 * in copyLarge: copy picks an 8192-byte buffer, copyWithBufferSize allocates one of the requested
 * size, and copyIntCount narrows the long total to an int. readAllBytes builds on copyIntCount,
 * writing through a bounded stream into a ByteArrayBuffer. The close helpers share one rule: a
 * null closeable does nothing, and errors go to an optional handler or are dropped.
 */
package app.util.io;

import org.apache.commons.io.StandardLineSeparator;
import org.apache.commons.io.function.IOConsumer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.io.output.ThresholdingOutputStream;
import org.apache.commons.io.output.UnsynchronizedByteArrayOutputStream;

public class IoUtils{
    public static final char separatorChar=File.separatorChar;
    public static final byte[] emptyBytes=new byte[0];
    @Deprecated
    public static final String lineSeparator=System.lineSeparator();
    public static final String lf=StandardLineSeparator.LF.getString();
    public static final String crlf=StandardLineSeparator.CRLF.getString();
    /**
     * Each thread lazily gets its own 8192-byte array on its first get, so threads can reuse it
     * without sharing; defaultBytes below is a single array seen by every caller.
     */
    public static final ThreadLocal<byte[]> threadBytes=new SupplierThreadLocal(IoUtils::allocateDefaultBytes);
    public static final byte[] defaultBytes=allocateDefaultBytes();
    public static final ThreadLocal<char[]> threadChars=new SupplierThreadLocal(() -> allocateDefaultChars());
    public static final char[] defaultChars=allocateDefaultChars();
    @Deprecated
    public IoUtils(){}
    public static byte[] allocateDefaultBytes(){
        return allocateBytes(8192);
    }

    public static byte[] allocateBytes(int size){
        return new byte[size];
    }

    public static char[] allocateDefaultChars(){
        return allocateChars(8192);
    }

    public static char[] allocateChars(int size){
        return new char[size];
    }

    /**
     * An IOException from close reaches the handler unchanged, while any other Exception is first
     * wrapped in a new IOException; with a null handler both are swallowed.
     */
    public static void closeWithHandler(Closeable closeable,IOConsumer<IOException> errorConsumer) throws IOException{
        try {
            if(closeable!=null){
                closeable.close();
            }
        }catch(IOException e){
            if(errorConsumer!=null){
                errorConsumer.accept(e);
            }
        }catch(Exception e2){
            if(errorConsumer!=null){
                errorConsumer.accept(new IOException(e2));
            }
        }
    }

    public static void closeQuietly(Closeable closeable){
        closeWithErrorConsumer(closeable,null);
    }

    public static void closeAndIgnore(Closeable closeable){
        closeWithErrorConsumer(closeable,null);
    }

    public static void closeWithErrorConsumer(Closeable closeable,Consumer<Exception> consumer){
        try {
            if(closeable!=null){
                closeable.close();
            }
        }catch(Exception e){
            if(consumer!=null){
                consumer.accept(e);
            }
        }
    }

    public static void closeInputStream(InputStream inputStream){
        closeQuietly(inputStream);
    }

    public static void closeOutputStream(OutputStream outputStream){
        closeQuietly(outputStream);
    }

    public static void closeReader(Reader reader){
        closeQuietly(reader);
    }

    // Returns -1 when the number of copied bytes does not fit in an int.
    public static int copyIntCount(InputStream inputStream,OutputStream outputStream) throws IOException{
        long copy=copy(inputStream,outputStream);
        if(copy>2147483647L){
            return -1;
        }
        return (int) copy;
    }

    public static long copyWithBufferSize(InputStream inputStream,OutputStream outputStream,int bufferSize) throws IOException{
        return copyLarge(inputStream,outputStream,allocateBytes(bufferSize));
    }

    public static long copy(InputStream inputStream,OutputStream outputStream) throws IOException{
        return copyWithBufferSize(inputStream,outputStream,8192);
    }

    /**
     * Each pass reads into the whole buffer but writes only the count read, so a short read of 100
     * bytes writes exactly those 100; the loop ends when read returns -1 and returns the running
     * long total.
     */
    public static long copyLarge(InputStream inputStream,OutputStream outputStream,byte[] buffer) throws IOException{
        Objects.requireNonNull(inputStream,"inputStream");
        Objects.requireNonNull(outputStream,"outputStream");
        long count=0L;
        while(true){
            int read=inputStream.read(buffer);
            if(-1==read){
                return count;
            }
            outputStream.write(buffer,0,read);
            count+=read;
        }
    }

    public static int lengthOf(byte[] bytes){
        return bytes==null?0:bytes.length;
    }

    // Reads the whole stream into memory; fails once more than Integer.MAX_VALUE bytes arrive.
    public static byte[] readAllBytes(InputStream inputStream) throws IOException{
        // This method owns the buffer and closes it on both the success path and the failure path.
        UnsynchronizedByteArrayOutputStream buffer=UnsynchronizedByteArrayOutputStream.builder().get();
        byte[] result;
        try {
            // The first lambda throws with the Integer.MAX_VALUE limit formatted in its message;
            // the second hands back the buffer as the stream's target.
            try(ThresholdingOutputStream boundedOutputStream=new ThresholdingOutputStream(Integer.MAX_VALUE,stream -> {
                throw new IllegalArgumentException(String.format("Cannot read more than %,d into a byte array",Integer.MAX_VALUE));
            },stream -> buffer)){
                copyIntCount(inputStream,boundedOutputStream);
                // The bytes are taken before the try-with-resources closes the bounded stream and
                // before the buffer itself is closed.
                result=buffer.toByteArray();
            }
        } catch(Throwable error){
            try {
                buffer.close();
            }catch(Throwable closeError){
                // A failure while closing is attached as suppressed, so the original error is the
                // one rethrown.
                error.addSuppressed(closeError);
            }
            throw error;
        }
        buffer.close();
        return result;
    }
}
