/*
 * Image in one of five formats whose pixels live on the native side. Each public constructor
 * checks its arguments, builds the native image through its own makeI variant and registers it
 * with Util3D as CTYPE_Image2D. getPPP gives bytes per pixel for the length checks, and set
 * overwrites a rectangle of a mutable image. Format, size and mutability are queried from native
 * on every call.
 */
package javax.microedition.m3g;

public class Image2D extends Object3D {

    /**
     * Format codes run from 96 to 100; checkFormat accepts only these five.
     */
    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;
    private native int makeI(int p1,Object p2,int p3);
    private native int makeI2(int p1,int p2,int p3,byte[] p4);
    private native int makeI3(int p1,int p2,int p3,byte[] p4,byte[] p5,int p6);
    private native int makeI4(int p1,int p2,int p3);
    native void closeI();
    private native void finalize_2();

    Image2D(){
        
    }
    // Bytes per pixel for the given format
    private int getPPP(int format){
    switch(format){
    case ALPHA:
        return 1;
    case LUMINANCE:
        return 1;
    case LUMINANCE_ALPHA:
        return 2;
    case RGB:
        return 3;
    case RGBA:
        return 4;
    }
    // An unknown format yields 0; every constructor runs checkFormat before calling getPPP.
    return 0;
}
    /**
     * Any value other than the five format constants throws TTYPE_Argument.
     */
    private void checkFormat(int format){
      switch(format){
    case ALPHA:   
    case LUMINANCE:  
    case LUMINANCE_ALPHA:  
    case RGB:    
    case RGBA:  
            break;
        default :
        Util3D.throwEx(Util3D.TTYPE_Argument,"Illegal index value");
    }
    }Image2D(int p) {
        super(p);

    }
/**
 * Builds from an image object that UtilProf accepts; the bytes per pixel for the format are passed
 * to native with it.
 */
public Image2D(int format,Object image) {
    //null pointer check
    if(image==null){
        Util3D.throwEx(Util3D.TTYPE_Null,
        null);
    }
    checkFormat( format );
    UtilProf.checkImageObject( image );

    int ppp = getPPP( format );
    
    int m=0;
    m=makeI(format,image,ppp);
    Util3D.addObj(Util3D.CTYPE_Image2D, m, this);


    }
/**
 * Needs at least width*height*bytesPerPixel bytes; for example RGB at 4 by 2 needs 24, and a
 * shorter array throws TTYPE_Argument.
 */
public Image2D(int format,int width,int height,byte[] image) {
        if(image==null){
        Util3D.throwEx(Util3D.TTYPE_Null,
           null);
        }
        if(width<=0){
        Util3D.throwEx(Util3D.TTYPE_Argument,
           "width <= 0");
        }
        if(height<=0){
        Util3D.throwEx(Util3D.TTYPE_Argument,
           "height <= 0");
        }
        
    checkFormat(format);  
    if(image.length < width*height*getPPP(format)){
       Util3D.throwEx(Util3D.TTYPE_Argument,null);
    }
    int m=0;
    m=makeI2(format,width,height,image);
    Util3D.addObj(Util3D.CTYPE_Image2D, m, this);
}
/**
 * Each pixel is one byte of palette index, so image needs at least width*height bytes. Native also
 * gets the palette length as the entry data size.
 */
public Image2D(int format,int width,int height,byte[] image,byte[] palette) {
        if (image==null || palette == null) {
            Util3D.throwEx(Util3D.TTYPE_Null,null);
	}	
        if(width<=0) {
            Util3D.throwEx(Util3D.TTYPE_Argument,"width <= 0");
        }	
        if (height <= 0)  {
            Util3D.throwEx(Util3D.TTYPE_Argument,"h" +
	    "eight <= 0");
        } 	
    checkFormat(format);  
    if (image.length < width*height)   {
            Util3D.throwEx(Util3D.TTYPE_Argument,"image.length < width*height");
        }		
    // Rejected only when the palette is both shorter than 256 entries and not a whole number of
    // entries. With RGB (3 bytes), a length of 30 passes as a multiple of 3, 31 is rejected, and
    // 800 passes since it is at least 768.
    if (palette.length<256*getPPP(format) && (palette.length % getPPP(format)) != 0)    {
        Util3D.throwEx(Util3D.TTYPE_Argument,"palette.length < 256*C && (pale" +
	    "tte.length % C)!=0");  
        }	
    int pnum=palette.length;
    int m=0;
    m=makeI3(format,width,height,image,palette,pnum);
        Util3D.addObj(Util3D.CTYPE_Image2D, m, this);
           
} public Image2D(int format,int width,int height) {
        if(width<=0){
        Util3D.throwEx(Util3D.TTYPE_Argument,"width <= 0");
        }
        if(height<=0){
        Util3D.throwEx(Util3D.TTYPE_Argument,"height <= 0");
        }    
    checkFormat(format);
    int m=0;
    m=makeI4(format,width,height);
        Util3D.addObj(Util3D.CTYPE_Image2D, m, this);	
}
private native int NTVset(int p1,int p2,int p3,int p4,byte[] p5);

/**
 * Checks run in order: null data, immutability (TTYPE_State), then the rectangle and the data
 * length (TTYPE_Argument). The rectangle must lie inside the image: with a width of 10, x=8 and
 * width=3 gives 11 > 10 and throws. The length check uses the format reported by native.
 */
public void set(int x,int y,int width,int height,byte[] image) {
           if(image==null){
   Util3D.throwEx(Util3D.TTYPE_Null,null);
           }
           if( !isMutable() ) {
   Util3D.throwEx(Util3D.TTYPE_State,"Image2D is immutable");
           }
           if(x<0){
   Util3D.throwEx(Util3D.TTYPE_Argument,"x < 0");
           }
           if(y<0){
   Util3D.throwEx(Util3D.TTYPE_Argument,"y < 0");
           }
           if(width<=0){
   Util3D.throwEx(Util3D.TTYPE_Argument,"width <= 0");
           }
           if(height<=0){
   Util3D.throwEx(Util3D.TTYPE_Argument,"height <= 0");
          }
           if( x+width>getWidth()){
   Util3D.throwEx(Util3D.TTYPE_Argument,"(x + width) > getWidth");
          }
           if( y+height>getHeight()){
   Util3D.throwEx(Util3D.TTYPE_Argument,"(y + height) > getHeight");
          }
           if( image.length < width*height*getPPP(getFormat()) ) {
   Util3D.throwEx(Util3D.TTYPE_Argument,"image.length < width * height * bpp");
           }
          int ret=NTVset(x,y,width,height,image);
           // A nonzero native result is reported as error TTYPE_OutOfMemory.
           if(ret!=0){
    Util3D.throwEx(Util3D.TTYPE_OutOfMemory,"in Image2D.set()");
           }    
}private native boolean NTVisMutable();
/**
 * Mutability, format, width and height are all queried from native on each call, with nothing
 * cached in Java.
 */
public boolean isMutable(){
    return NTVisMutable();
}private native int NTVgetFormat();
public int getFormat(){
    
    return NTVgetFormat();
}private native int NTVgetWidth();
public int getWidth(){
    
    return NTVgetWidth();
}private native int NTVgetHeight();
public int getHeight(){
    return NTVgetHeight();
}
}
