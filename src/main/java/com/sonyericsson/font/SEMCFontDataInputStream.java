package com.sonyericsson.font;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * A helper class for quickly decoding Sony Ericsson bitmap font files
 * into their respective parts.
 *
 * The following methods must be called in order to properly read
 * the values from the stream:
 *
 * 1. readHeader()
 * 2. readLookupTable()
 * 3. readOffsets()
 * 4. readImage()
 *
 * Finally, close() must always be called to release all system resources
 * used by the stream.
 */
public class SEMCFontDataInputStream extends InputStream {

    private boolean m_headerRead = false;
    private boolean m_lookupRead = false;
    private boolean m_offsetsRead = false;
    private DataInputStream m_dis;

    /**
     * Constructs a <code>SEMCFontDataInputStream</code> with the
     * given InputStream as the source of data.
     *
     * @param inputStream the InputStream to read from
     */
    public SEMCFontDataInputStream(InputStream inputStream){
        m_dis = new DataInputStream(inputStream);
    }

    /**
     * Reads the header as a String. <code>m_headerRead</code> will
     * be set to <code>true</code> if this method completes normally.
     *
     * @return the header id
     * @throws IOException if an I/O error occurs
     */
    public String readHeader() throws IOException{
        byte[] headerID = new byte[SEMCFontData.HEADER_LENGTH];
        // Read header, fail if fewer bytes than the header length were read.
        if(m_dis.read(headerID) < SEMCFontData.HEADER_LENGTH){
            throw new IOException("Unexpected end of file when reading header");
        }else{
            char[] charBuffer = new char[SEMCFontData.HEADER_LENGTH];
            // Move bytes into char buffer.
            for(int i = 0; i < SEMCFontData.HEADER_LENGTH; i++){
                // Each byte is widened to a char directly, so only ASCII headers come out as
                // expected; the result is not checked against HEADER_ID here.
                charBuffer[i] = (char)headerID[i];
            }
            m_headerRead = true;
            // Return the header as a string.
            return new String(charBuffer);
        }
    }

    /**
     * Reads the lookup table as a <code>int[]</code>. m_lookupRead
     * will be set to <code>true</code> if this method completes
     * normally.
     *
     * Exactly SEMCFontData.NBR_OF_CHARACTERS values are read into the
     * <code>int[]</code>.
     *
     * readHeader() must be called prior to this method.
     *
     * @return the lookup table
     * @throws IOException if an I/O error occurs or the lookup table
     * cannot be read because there was no prior call to readHeader()
     */
    public int[] readLookupTable() throws IOException{
        if(!m_headerRead){
            throw new IOException("Header must be read before the lookup table");
        }
        // The table holds 65536 entries of 2 bytes each, so this step always consumes 131072
        // bytes.
        int[] lookUpTable = new int[SEMCFontData.NBR_OF_CHARACTERS];
        int value;
        for(int i = 0; i < SEMCFontData.NBR_OF_CHARACTERS; i++){
            // Unsigned short is 2 bytes and must be read as an int value.
            if((value = m_dis.readUnsignedShort()) != -1){
                lookUpTable[i] = value;
            }else{
                throw new IOException("Unexpected end of file when reading lookup table");
            }
        }
        m_lookupRead = true;
        return lookUpTable;
    }
    
    /**
     * Reads the offset values as a <code>int[]</code>. m_offsetsRead
     * will be set to <code>true</code> if this method completes
     * normally.
     *
     * The number of glyphs is read first as an unsigned short, followed
     * by one width byte per glyph. The returned <code>int[]</code> has
     * one more element than the number of glyphs; it starts at 0 and
     * each following value is the running sum of the glyph widths.
     *
     * readHeader() and readLookupTable() must be called prior to this
     * method.
     *
     * @return the offsets
     * @throws IOException if an I/O error occurs or the offsets
     * cannot be read because there was no prior call to readHeader()
     * and/or readLookupTable()
     */
    public int[] readOffsets() throws IOException{
        if(!m_headerRead){
            throw new IOException("Header and lookup table must be read before the offsets");
        }else if(!m_lookupRead){
            throw new IOException("Lookup table must be read before the offsets");
        }else{
            // Read the number of glyphs (2 bytes).
            int nbrOfGlyphs;
            if((nbrOfGlyphs = m_dis.readUnsignedShort()) == -1){
                throw new IOException("Unexpected end of file when reading number of glyphs");
            }else{
                // Note: Array must be one value longer than the number of glyphs.
                int[] offsets = new int[nbrOfGlyphs + 1];
                offsets[0] = 0;
                for(int i = 0; i < nbrOfGlyphs; i++){
                    // Glyph width (1 byte).
                    int glyphOffset;
                    if((glyphOffset = m_dis.readUnsignedByte()) != -1){
                        // Widths are 0 to 255, so with at most 65535 glyphs the sum cannot
                        // overflow an int.
                        offsets[(i + 1)] = offsets[i] + glyphOffset;
                    }else{
                        throw new IOException("Unexpected end of file when reading glyph widths");
                    }
                }
                m_offsetsRead = true;
                return offsets;
            }
        }
    }

    /**
     * Reads the bitmap image.
     *
     * readHeader(), readLookupTable() and readOffsets() must be
     * called prior to this method.
     *
     * @return a <code>BufferedImage</code> containing the bitmap
     * image from the stream
     * @throws IOException if an I/O error occurs or the image
     * cannot be read because there was no prior call to
     * readHeader(), readLookupTable() and/or readOffsets()
     */
    public BufferedImage readImage() throws IOException{
        if(!m_headerRead){
            throw new IOException("Header and lookup table and offsets must be read before the image");
        }else if(!m_lookupRead){
            throw new IOException("Lookup table and offsets must be read before the image");
        }else if(!m_offsetsRead){
            throw new IOException("Offsets must be read before the image");
        }else{
            // Everything left in the stream is decoded as one image; a null result means no
            // registered reader recognised the data.
            return ImageIO.read(m_dis);
        }
    }

    /****************** InputStream methods ******************/
    // These delegate to the underlying stream and do not require
    // readHeader() to be called first.

    public int read() throws IOException{
        return m_dis.read();
    }

    public void close() throws IOException{
        m_dis.close();
    }

    public int available() throws IOException{
        return m_dis.available();
    }

    public synchronized void mark(int readLimit){
        m_dis.mark(readLimit);
    }

    public boolean markSupported(){
        return m_dis.markSupported();
    }

    public int read(byte[] b) throws IOException{
        return m_dis.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException{
        return m_dis.read(b, off, len);
    }

    public synchronized void reset() throws IOException{
        m_dis.reset();
    }

    public long skip(long n) throws IOException{
        return m_dis.skip(n);
    }

}
